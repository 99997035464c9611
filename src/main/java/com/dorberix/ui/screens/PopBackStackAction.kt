/*
 * An action that pops the navigation back stack once per call and ignores whether anything was
 * popped.
 */
package com.dorberix.ui.screens

import androidx.navigation.NavController

internal class PopBackStackAction(private val navController: NavController) : () -> Unit {
    override fun invoke() { navController.popBackStack() }
}
