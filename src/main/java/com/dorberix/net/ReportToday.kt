/*
 * Carries today's report figures; every field defaults to zero if not passed.
 */
package com.dorberix.net

data class ReportToday(
    val cnt: Int = 0, val questions: Int = 0, val correct: Int = 0,
    val wrong: Int = 0, val accuracy: Double = 0.0, val minutes: Double = 0.0
)
