/*
 * Wraps a NavController in a no-argument function that opens the fixed "records" route.
 */
package com.dorberix.ui.screens

import androidx.navigation.NavController

/**
 * Direct navigation to records page
 */
internal class NavigateToRecords(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("records")
    }
}
