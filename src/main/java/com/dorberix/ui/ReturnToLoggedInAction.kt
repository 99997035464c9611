/*
 * Restores a full login from guest mode. It flips the screen flags, clears the auth-expired mark
 * and returns navigation to the SMART tab, then restarts cloud sync, the heartbeat and profile
 * loading.
 */
package com.dorberix.ui

import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager

/** 從訪客回到完整登入狀態 */
internal class ReturnToLoggedInAction(
    private val vm: QuizViewModel,
    private val settings: SettingsManager,
    private val isGuest: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoggedIn: androidx.compose.runtime.MutableState<Boolean>,
    private val needLogin: androidx.compose.runtime.MutableState<Boolean>,
    private val navController: androidx.navigation.NavHostController,
) : () -> Unit {
    override fun invoke() {
        isGuest.value = false
        isLoggedIn.value = true
        needLogin.value = false
        vm.resetAuthExpired()
        runCatching { navController.popBackStack("tab_smart", inclusive = false) }
        // 僅在 pendingReLogin 時免密解鎖設定
        if (settings.pendingReLogin) {
            // The flag is cleared right after, so the password-free settings unlock is granted
            // only once.
            settings.settingsAuthed = true
            settings.pendingReLogin = false
        }
        vm.syncToCloud()
        vm.startHeartbeat()
        vm.loadProfiles()
    }
}
