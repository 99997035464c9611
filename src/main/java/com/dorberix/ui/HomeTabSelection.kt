/*
 * Handles home tab picks by recording the tab, rewinding navigation to the SMART tab, then opening
 * the chosen tab's route.
 */
package com.dorberix.ui

import com.dorberix.ui.screens.HomeTab

internal class HomeTabSelection(
    private val navController: androidx.navigation.NavHostController,
    private val homeTab: androidx.compose.runtime.MutableState<HomeTab>,
) : (HomeTab) -> Unit {
    override fun invoke(tab: HomeTab) {
        homeTab.value = tab
        // Any failure here is ignored. Because SMART stays on the stack, any other tab lands one
        // level above it.
        runCatching { navController.popBackStack("tab_smart", inclusive = false) }
        if (tab != HomeTab.SMART) navController.navigate(tab.route, SingleTopNavOptions)
    }
}
