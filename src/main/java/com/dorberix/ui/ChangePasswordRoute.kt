/*
 * Fits the change-password screen to the navigation host's destination signature. When the
 * destination composes, it passes the held controller and settings manager to the screen.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.ChangePasswordScreen

class ChangePasswordRoute(
    private val navController: NavHostController,
    private val settings: SettingsManager
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ChangePasswordScreen(navController, settings)
    }
}
