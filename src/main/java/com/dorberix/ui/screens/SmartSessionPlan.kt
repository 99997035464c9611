package com.dorberix.ui.screens

/**
 * Session plan constants for the Smart mode.
 */
object SmartSessionPlan {

    /** Segment durations in MINUTES. */
    val SEGMENTS_MIN = intArrayOf(5, 8, 10)
    /**
     * Must equal SEGMENTS_MIN.size; nothing here ties the two together.
     */
    const val SEGMENT_COUNT = 3

    /** Seconds the correct answer stays shown after a WRONG answer. */
    const val WRONG_HOLD_SECONDS = 2
}
