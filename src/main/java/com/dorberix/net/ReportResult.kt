/*
 * Bundles one report response: today's summary, week days, wrong items and mastery counts.
 */
package com.dorberix.net

/**
 * The defaults give a failed, empty report with a blank profile name.
 */
data class ReportResult(
    val ok: Boolean = false,
    val profileName: String = "",
    val today: ReportToday = ReportToday(),
    val week: List<ReportDay> = emptyList(),
    val wrong: List<ReportWrong> = emptyList(),
    val mastery: ReportMastery = ReportMastery(),
    val vipExpired: Boolean = false,
    val error: String? = null,
    val unauthorized: Boolean = false,
)
