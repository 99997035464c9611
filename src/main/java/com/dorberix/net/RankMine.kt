package com.dorberix.net

/** 我的排行记录 */
data class RankMine(
    val cleared: Int = 0,
    val score: Int = 0,
    val qType: String = "",
    val at: String? = null,
)
