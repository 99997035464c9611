package com.dorberix.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.VipScreen

/**
 * Supplies the NavHost as a composable; the shared login and guest states are passed to the
 * screens that change them.
 */
internal class MathQuizNavHostContent(
    private val navController: NavHostController,
    private val settings: SettingsManager,
    private val vm: QuizViewModel,
    private val eyeThemeKeyState: MutableState<String>,
    private val isLoggedInState: MutableState<Boolean>,
    private val isGuestState: MutableState<Boolean>,
    private val needLoginState: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // All transitions are None, so route changes swap instantly. tab_smart is the start
        // destination and the root of the back stack.
        NavHost(
                navController = navController,
                startDestination = "tab_smart",
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None }
            ) {
                // main is registered but is not the start destination, so it shows only when
                // navigated to by name.
                composable("main") {
                    MainScreen(navController, settings, vm)
                }
                composable("tab_smart") { TabSmartScreen(navController, vm) }
                composable("tab_special") { TabSpecialScreen(navController) }
                composable("tab_challenge") { TabChallengeScreen(navController, vm, settings) }
                // Profile and settings receive the MutableStates themselves, so their login or
                // guest changes reach everything sharing them.
                composable("tab_profile") {
                    TabProfileScreen(
                        navController, settings, vm, eyeThemeKeyState, isLoggedInState, isGuestState, needLoginState
                    )
                }
                composable("settings") {
                    MainSettingsScreen(navController, settings, vm, isLoggedInState, isGuestState, needLoginState)
                }
                composable("change_password") {
                    ChangePasswordScreen(navController, settings)
                }
                composable("about") { AboutScreen(navController) }
                composable("vip") {
                    VipScreen(navController, settings, vm) {
                        // Pops back to tab_smart and keeps it (inclusive is false). It then ends
                        // guest mode in both settings and UI state and raises needLogin.
                        navController.popBackStack("tab_smart", false)
                        settings.isGuest = false
                        isGuestState.value = false
                        isLoggedInState.value = false
                        needLoginState.value = true
                    }
                }
                    composable("report") {
                        ReportChartScreen(navController, settings, vm)
                    }
                    composable("quiz_home") { QuizHomeScreen(navController, vm, settings) }
                    composable("quiz_game") { QuizGameScreen(navController, vm) }
                    composable("quiz_result") { QuizResultScreen(navController, vm) }
                    composable("records") { RecordsScreen(navController, vm) }
                    composable("rank") { RankScreen(navController, vm) }
                    composable("train_home") { TrainHomeScreen(navController, vm, settings) }
                    composable("train_game") { TrainGameScreen(navController, vm) }
                    composable("smart_game") { SmartGameScreen(navController, vm) }
                    composable("test_home") { TestHomeScreen(navController, vm) }
                    composable("test_game") { TestGameScreen(navController, vm) }
                    composable("review") { ReviewScreen(navController, vm) }
                    // threshold is a Float query parameter, for example review_game?threshold=0.8.
                    composable("review_game?threshold={threshold}",
                        arguments = listOf(navArgument("threshold") { type = NavType.FloatType })
                    ) { ReviewGameScreen(navController, vm) }
            }
    }
}
