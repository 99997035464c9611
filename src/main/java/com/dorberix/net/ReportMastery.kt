/*
 * Counts across six mastery levels; every count defaults to zero.
 */
package com.dorberix.net

data class ReportMastery(
    val master: Int = 0,
    val fluent: Int = 0,
    val average: Int = 0,
    val rusty: Int = 0,
    val novice: Int = 0,
    val insufficient: Int = 0,
)
