/*
 * Shows SettingsScreen inside the main navigation and gives it two exit paths: a full logout and
 * leaving guest mode. Both pop back to tab_smart, write SettingsManager, and then flip the
 * MutableStates the route was built with.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.SettingsScreen

/**
 * Mirrors SettingsRoute, but takes no eye theme state, so theme changes have nowhere to be
 * written.
 */
class MainSettingsRoute(
    private val navController: NavHostController,
    private val settings: SettingsManager,
    private val vm: QuizViewModel,
    private val isLoggedIn: MutableState<Boolean>,
    private val isGuest: MutableState<Boolean>,
    private val needLogin: MutableState<Boolean>
) {
    /**
     * popBackStack with inclusive false keeps tab_smart itself on the stack. onLogout calls
     * vm.onLogout before settings.logout and also clears settingsAuthed. onGuest calls neither
     * logout and sets needLogin to true instead, leaving isLoggedIn false.
     */
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keep in step with SettingsRoute: pop to tab_smart first, then clear auth, set pending
        // re-login and drop the guest flag.
        val onLogout = {
            navController.popBackStack("tab_smart", false)
            vm.onLogout()
            settings.logout()
            settings.settingsAuthed = false
            settings.pendingReLogin = true
            settings.isGuest = false
            isLoggedIn.value = false
            isGuest.value = false
            Unit
        }
        // Clears the guest flags and sets needLogin without calling logout; the trailing Unit
        // fixes the lambda type as () -> Unit.
        val onGuest = {
            navController.popBackStack("tab_smart", false)
            settings.isGuest = false
            isGuest.value = false
            isLoggedIn.value = false
            needLogin.value = true
            Unit
        }
        // The eye theme callback is left at the screen's default here
        SettingsScreen(
            navController = navController,
            settings = settings,
            viewModel = vm,
            onLogout = onLogout,
            onGuest = onGuest
        )
    }
}
