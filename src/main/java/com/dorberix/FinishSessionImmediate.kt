/*
 * Ends a session without delay, saving totals and timing, submitting rank for the current level,
 * then syncing to the cloud.
 */
package com.dorberix

import com.dorberix.data.QuizRepository

internal suspend fun QuizViewModel.finishSessionImmediate(
    gs: GameState, newCorrect: Int, newWrong: List<QuizRepository.WrongQuestion>
) {
    val endTs = System.currentTimeMillis()
    val duration = (endTs - gs.sessionStartTime) / 1000.0
    // Every level counts as complete here: level 2 with totalQ 10 gives 20.
    val totalDone = gs.level * gs.totalQ
    val perQ = if (totalDone > 0) duration / totalDone else 0.0

    repo.finishSession(
        gs.sid, endTs, gs.level, totalDone, newCorrect, newWrong, perQ, duration
    )
    submitRankIfNeeded(gs.sid.toInt(), gs.level)
    autoSyncToCloud()
}
