/*
 * Runs the session lock loop. After an optional cloud startup, it resets the daily unlock and
 * locks at once if the app is expired, then rechecks every three seconds until its coroutine is
 * cancelled.
 */
package com.dorberix.ui

import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import kotlinx.coroutines.delay

/**
 * Session 到期鎖定：app 到期且本次 session 未解鎖時鎖定。
 *
 * 已登入（非訪客）時先同步雲端、啟動心跳並載入設定檔。
 */
internal class SessionLockEffect(
    private val settings: SettingsManager,
    private val vm: QuizViewModel,
    private val isLocked: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend fun run() {
        if (settings.isLoggedIn && !settings.isGuest) {
            vm.syncToCloud()
            vm.startHeartbeat()
            vm.loadProfiles()
        }

        // 跨天歸零
        if (settings.appUsedDate == 0L || !settings.isSameDay(settings.appUsedDate))
            settings.sessionUnlocked = false

        // 到期且未解鎖則立即鎖定
        if (settings.isAppExpired && !settings.sessionUnlocked) {
            isLocked.value = true
        }

        delay(3_000)

        // 每 3 秒重檢一次
        while (true) {
            // This skips when already locked. Once the user unlocks, sessionUnlocked keeps this
            // check from locking again.
            if (!isLocked.value && settings.isAppExpired && !settings.sessionUnlocked) {
                isLocked.value = true
            }
            delay(3_000)
        }
    }
}
