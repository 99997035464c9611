/*
 * Logout click handler that returns navigation to the smart tab, clears view-model and stored auth
 * state, then resets login flags and raises need-login last.
 */
package com.dorberix.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager

internal class MathQuizLogoutAction(
    private val vm: QuizViewModel,
    private val settings: SettingsManager,
    private val navController: NavHostController,
    private val isLoggedIn: MutableState<Boolean>,
    private val isGuest: MutableState<Boolean>,
    private val needLogin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Any failure while popping is swallowed, so the rest of logout still runs.
        runCatching { navController.popBackStack("tab_smart", inclusive = false) }
        vm.onLogout()
        settings.clearExpiredAuth()
        settings.isGuest = false
        isLoggedIn.value = false
        isGuest.value = false
        vm.resetAuthExpired()
        needLogin.value = true
    }
}
