/*
 * Builds the settings destination and turns shared app state into the logout, guest-exit and
 * eye-theme callbacks that the settings screen calls. The callbacks write to the settings manager
 * and to the MutableState holders passed in, so any UI reading those holders recomposes.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.SettingsScreen

class SettingsRoute(
    private val navController: NavHostController,
    private val settings: SettingsManager,
    private val vm: QuizViewModel,
    private val eyeThemeKey: MutableState<String>,
    private val isLoggedIn: MutableState<Boolean>,
    private val isGuest: MutableState<Boolean>,
    private val needLogin: MutableState<Boolean>
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Logout pops back to tab_smart and keeps that entry. It then clears the view model and
        // the stored session, and flags a pending re-login before resetting the UI login states.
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
        // Guest exit pops back to tab_smart as logout does, but leaves the stored session alone.
        // It only ends guest mode and raises needLogin.
        val onGuest = {
            navController.popBackStack("tab_smart", false)
            settings.isGuest = false
            isGuest.value = false
            isLoggedIn.value = false
            needLogin.value = true
            Unit
        }
        SettingsScreen(
            navController = navController,
            settings = settings,
            viewModel = vm,
            onLogout = onLogout,
            onGuest = onGuest,
            onEyeThemeChange = remember(eyeThemeKey) { { key: String -> eyeThemeKey.value = key } }
        )
    }
}
