/*
 * Adapts ReportScreen to the composable function type used for Navigation Compose destination
 * content, capturing navController, settings and view model at construction.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.ReportScreen

class ReportDestination(
    private val navController: NavHostController,
    private val settings: SettingsManager,
    private val vm: QuizViewModel
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Ignores the scope and entry, so the report reads no route arguments from the back stack.
        ReportScreen(navController, settings, vm)
    }
}
