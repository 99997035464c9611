/*
 * Ends a session after a two-second pause, saves totals and timing, submits rank, reloads records
 * and syncs, then marks the game inactive.
 */
package com.dorberix

import com.dorberix.data.QuizRepository
import kotlinx.coroutines.delay

internal suspend fun QuizViewModel.finishAnsweredSession(
    gs: GameState, newCorrect: Int, newWrong: List<QuizRepository.WrongQuestion>
) {
    delay(2000)
    val endTs = System.currentTimeMillis()
    val duration = (endTs - gs.sessionStartTime) / 1000.0
    // Earlier levels count in full, and the current level counts up to qIndex: level 3, totalQ 10,
    // qIndex 4 gives 25.
    val totalDone = (gs.level - 1) * gs.totalQ + gs.qIndex + 1
    val perQ = if (totalDone > 0) duration / totalDone else 0.0

    repo.finishSession(
        gs.sid, endTs, gs.level, totalDone, newCorrect, newWrong, perQ, duration
    )
    submitRankIfNeeded(gs.sid.toInt(), gs.level - 1)
    loadRecords()
    autoSyncToCloud()
    _gameState.value = gs.copy(correctCount = newCorrect, wrongList = newWrong, isActive = false)
}
