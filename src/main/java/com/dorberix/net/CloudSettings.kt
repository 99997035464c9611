/*
 * Immutable value grouping level, minute limits, quiz type, day start and app-used seconds.
 */
package com.dorberix.net

/**
 * Only level is nullable, and the last four fields default to zero or false.
 */
data class CloudSettings(
    val level: Int?, val levelUpdatedAt: Long,
    val quizMinutes: Int, val appMinutes: Int,
    val quizType: String,
    val dayStart: Long,
    val appUsedSeconds: Long,
    val quizBaseMinutes: Int = 0,
    val noSettingsPin: Boolean = false,
    val quizUnlimited: Boolean = false,
    val appUnlimited: Boolean = false
)
