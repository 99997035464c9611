/*
 * Immutable snapshot of the home screen's daily figures; remaining starts at 900.0 and unlimited
 * starts off.
 */
package com.dorberix

data class HomeState(
    val dayStarted: Boolean = false,
    val expired: Boolean = false,
    val remaining: Double = 900.0,
    val todayCount: Int = 0,
    val todayBest: Int = 0,
    val todayMinutes: Int = 0,
    val unlimited: Boolean = false
)
