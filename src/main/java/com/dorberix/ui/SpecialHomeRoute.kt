/*
 * Presents the special home screen as a navigation destination body that composes the screen with
 * the saved controller whenever the route is invoked.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorberix.ui.screens.SpecialHomeScreen

class SpecialHomeRoute(private val navController: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SpecialHomeScreen(navController)
    }
}
