package com.dorberix.ui.screens

import androidx.navigation.NavController

class AboutNavigation(
    private val navController: NavController
) : () -> Unit {
    /** Opens the About screen from the settings page. */
    override operator fun invoke() {
        // The route must match a destination in the nav graph, or navigate throws.
        navController.navigate("about")
    }
}
