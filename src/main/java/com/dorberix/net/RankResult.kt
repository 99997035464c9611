/*
 * Holds one ranking response as immutable data.
 */
package com.dorberix.net

/**
 * Every field has a default, so RankResult() means not ok, mode "need_confirm" and no entries.
 */
data class RankResult(
    val ok: Boolean = false,
    val mode: String = "need_confirm",
    val top: List<RankEntry> = emptyList(),
    val myBest: RankMine? = null,
    val myRank: Int? = null,
    val band: String? = null,
    val confirmed: Boolean = false,
    val isMinor: Boolean = false,        // 未成年
    val vipExpired: Boolean = false,
    val error: String? = null,
    val unauthorized: Boolean = false,
)
