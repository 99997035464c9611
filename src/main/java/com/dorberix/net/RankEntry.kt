package com.dorberix.net

/** 排行榜条目 */
data class RankEntry(
    val rank: Int = 0,
    val nickname: String = "",
    val score: Int = 0,
    val cleared: Int = 0,
    val qType: String = "",
)
