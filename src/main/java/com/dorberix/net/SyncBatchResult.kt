/*
 * Describes a sync batch outcome; only success must be given, counts default to zero, flags false,
 * cloud lists empty, error and cloudSettings null.
 */
package com.dorberix.net

data class SyncBatchResult(
    val success: Boolean, val syncedSessions: Int = 0, val syncedWrong: Int = 0,
    val error: String? = null, val vipExpired: Boolean = false, val unauthorized: Boolean = false,
    val cloudWrongHistory: List<CloudWrongHistory> = emptyList(),
    val cloudGameSessions: List<CloudGameSession> = emptyList(),
    val cloudSettings: CloudSettings? = null
)
