/*
 * Computes today's session offline: fixed Remote values, the local plan and the current time go
 * through DailySessionResolver.resolve, and the home state is written only after the cached
 * last-good session is cleared.
 */
package com.dorberix

import com.dorberix.engine.DailySessionResolver

// 用本地记录和设置的答题时长计算今日会话状态，并写入首页。
internal suspend fun QuizViewModel.checkDailySessionLocally(settings: SettingsManager) {
    val now = System.currentTimeMillis()
    // The remote flags are fixed to false and zero; only quizMinutes comes from settings.
    val remote = DailySessionResolver.Remote(
        false, false, false, 0.0, settings.quizMinutes, false
    )
    val localPlan = dailySessionLocal(settings)
    val state = DailySessionResolver.resolve(remote, localPlan, now, null)
    // 清掉缓存的上次会话结果。
    lastGoodSession = null; lastGoodSessionAt = 0L
    _homeState.value = state.toHomeState()
}
