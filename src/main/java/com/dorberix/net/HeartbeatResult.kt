/*
 * Immutable outcome value in which every field has a default, so callers need set only relevant
 * fields.
 */
package com.dorberix.net

data class HeartbeatResult(
    val remaining: Int = 0,
    val appMinutes: Int = 0,
    val blocked: Boolean = false,
    val error: String? = null,
    val unauthorized: Boolean = false,
    val profileId: Int = 0,
    val profileName: String = ""
)
