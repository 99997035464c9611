/*
 * Immutable test-mode progress; total and current question are derived from the question list and
 * index.
 */
package com.dorberix

import com.dorberix.engine.Question

// ── Test mode ──

data class TestState(
    val questions: List<Question> = emptyList(),
    val qIndex: Int = 0,
    val correct: Int = 0,
    val finished: Boolean = false,
    val questionStartTime: Long = 0L
) {
    val total: Int get() = questions.size
    /**
     * Null rather than throwing once qIndex passes the end of the list.
     */
    val currentQuestion: Question? get() = questions.getOrNull(qIndex)
}
