/*
 * Immutable snapshot of the challenge ranking screen: loadRank fills or replaces it,
 * setRankConsent updates the consent flags, and mode starts as "need_confirm".
 */
package com.dorberix

import com.dorberix.net.RankEntry
import com.dorberix.net.RankMine

data class RankState(
    val loading: Boolean = false,
    val mode: String = "need_confirm",
    val top: List<RankEntry> = emptyList(),
    val myBest: RankMine? = null,
    val myRank: Int? = null,
    val band: String? = null,
    val confirmed: Boolean = false,
    val isMinor: Boolean = false,
    val error: String? = null,
)
