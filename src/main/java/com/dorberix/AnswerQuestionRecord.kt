/*
 * Stores one answered question through the repository, choosing the correct or wrong record by
 * isOk.
 */
package com.dorberix

import com.dorberix.engine.Question

/** 记录一道题的对错结果。 */
internal suspend fun QuizViewModel.recordAnswer(isOk: Boolean, q: Question, qMs: Long?) {
    if (isOk) repo.recordCorrect(pid(), q.expr, q.ans, q.type, qMs)
    else repo.recordWrong(pid(), q.expr, q.ans, q.type, qMs)
}
