/*
 * Immutable two-flag outcome value; both flags default to false when not passed.
 */
package com.dorberix.net

data class InitQuizDayResult(
    val success: Boolean = false,
    val unauthorized: Boolean = false
)
