package com.dorberix.ui.screens

import androidx.navigation.NavController

/**
 * Navigates to the grid item's route.
 */
private class GridItemClick(
    private val navController: NavController,
    private val route: String
) : () -> Unit {
    override fun invoke() {
        // Each call navigates to the route fixed at construction.
        navController.navigate(route)
    }
}
