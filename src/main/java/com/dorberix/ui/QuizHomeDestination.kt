/*
 * Adapts QuizHomeScreen to the composable function type used for Navigation Compose destination
 * content, capturing navController, view model and settings at construction.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.QuizHomeScreen

/**
 * Unlike MainDestination and ReportDestination, the view model comes before settings here, so
 * positional construction must follow this order.
 */
class QuizHomeDestination(
    private val navController: NavHostController,
    private val vm: QuizViewModel,
    private val settings: SettingsManager
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        QuizHomeScreen(navController, vm, settings)
    }
}
