/*
 * Immutable value holding a profile's id, nickname, default flag, optional level and minute
 * limits.
 */
package com.dorberix.net

data class CloudProfile(
    val id: Int, val nickname: String, val isDefault: Boolean,
    val level: Int? = null,
    val quizMinutes: Int = 15,
    val appMinutes: Int = 60
)
