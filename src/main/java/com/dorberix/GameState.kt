/*
 * Holds one quiz session as an immutable value: the question list with a cursor into it, score,
 * wrong answers and timing, plus read-only views derived from those fields.
 */
package com.dorberix

import com.dorberix.data.QuizRepository
import com.dorberix.engine.Question

data class GameState(
    val sid: Long = 0,
    val sessionStartTime: Long = 0,
    val level: Int = 1,
    val limit: Double = 5.0,
    val questions: List<Question> = emptyList(),
    val qIndex: Int = 0,
    val correctCount: Int = 0,
    val wrongList: List<QuizRepository.WrongQuestion> = emptyList(),
    val usedWrong: List<List<Int>> = emptyList(),
    val isActive: Boolean = false,
    val levelCompleted: Int = 0,
    val quizType: String = "mixed",
    val questionStartTime: Long = 0L
) {
    /**
     * Null when qIndex is past the last question or the list is empty, because getOrNull returns
     * null for any out-of-range index.
     */
    val currentQuestion: Question? get() = questions.getOrNull(qIndex)
    val totalQ: Int get() = questions.size
    val finished: Boolean get() = !isActive
    /**
     * Failed only once the session has ended with at least one wrong answer.
     */
    val failed: Boolean get() = !isActive && wrongList.isNotEmpty()
    val timePerQ: Double get() = limit
}
