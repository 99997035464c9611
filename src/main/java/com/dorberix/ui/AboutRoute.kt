/*
 * Turns the about screen into a navigation destination body that passes the stored navigation
 * controller to the screen each time it composes.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorberix.ui.screens.AboutScreen

class AboutRoute(private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AboutScreen(navController)
    }
}
