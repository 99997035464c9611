/*
 * Stores one test answer as correct or wrong, using "test" when the question has no type, and
 * syncs when fin is set.
 */
package com.dorberix

import com.dorberix.engine.Question

internal suspend fun QuizViewModel.recordTestAnswer(
    isOk: Boolean, q: Question, qMs: Long?, fin: Boolean
) {
    val qType = q.type ?: "test"
    if (isOk) repo.recordCorrect(pid(), q.expr, q.ans, qType, qMs)
    else repo.recordWrong(pid(), q.expr, q.ans, qType, qMs)
    if (fin) autoSyncToCloud()
}
