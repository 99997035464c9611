/*
 * Navigation callback that sends the NavController to the "vip" route.
 */
package com.dorberix.ui.screens

import androidx.navigation.NavController

internal class VipNavigateAction(private val navController: NavController) : () -> Unit {
    override fun invoke() { navController.navigate("vip") }
}
