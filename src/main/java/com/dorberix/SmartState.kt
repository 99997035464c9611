package com.dorberix

import com.dorberix.engine.Question

// ── Smart Mode state ──

data class SmartState(
    /** The currently served question, or null before first load. */
    val question: Question? = null,
    /** The state code for the current question. */
    val state: String? = null,
    /** The human-readable state name. */
    val stateLabel: String? = null,
    /** The learner's resolved age group. */
    val ageGroup: String = "",
    /** How many questions have been served today. */
    val servedToday: Int = 0,
    /** The daily question cap. */
    val dailyCap: Int = 0,
    /** How many questions remain in today's allowance. */
    val remainingToday: Int = 0,
    /** Number of eligible questions in the pool. */
    val poolSize: Int = 0,
    /** True when no more questions can be served. */
    val exhausted: Boolean = false,
    /** Either null or an explanation when the mode cannot serve. */
    val message: String? = null,
    /** Correct/incorrect tracking for the current session. */
    val answered: Int = 0,
    val correct: Int = 0,
    /** True while the answer feedback is displayed. */
    val answering: Boolean = false,
    /** Result of the last answer. */
    val lastWasCorrect: Boolean? = null
)
