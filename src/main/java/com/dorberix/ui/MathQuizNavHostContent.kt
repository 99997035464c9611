/*
 * Defines the app's navigation graph as a single NavHost that maps route strings to screen
 * objects. Each screen object is built from the shared NavHostController, QuizViewModel and
 * SettingsManager, then invoked inside its destination. The MutableState holders reach only the
 * profile and settings routes and the VIP callback. All four transitions use the NavHost...None
 * values, and the graph opens on "tab_smart".
 */
package com.dorberix.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.VipScreen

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
        NavHost(
                navController = navController,
                startDestination = "tab_smart",
                enterTransition = NavHostEnterNone,
                exitTransition = NavHostExitNone,
                popEnterTransition = NavHostPopEnterNone,
                popExitTransition = NavHostPopExitNone
            ) {
                composable("main") {
                    // A new destination object is built each time the entry composes, then called
                    // with the AnimatedContentScope (this) and the NavBackStackEntry (it).
                    MainDestination(navController, settings, vm)(this, it)
                }
                // These screens are called through with, which makes the screen object the
                // receiver. The surrounding AnimatedContentScope stays in scope, and only the back
                // stack entry is passed.
                composable("tab_smart") { with(SmartHomeComposable(navController, vm)) { invoke(it) } }
                composable("tab_special") { SpecialHomeRoute(navController)(this, it) }
                // "tab_challenge" and "quiz_home" build the same QuizHomeDestination, so one
                // screen is reachable under two routes.
                composable("tab_challenge") { QuizHomeDestination(navController, vm, settings)(this, it) }
                composable("tab_profile") {
                    SettingsRoute(
                        navController, settings, vm, eyeThemeKeyState, isLoggedInState, isGuestState, needLoginState
                    )(this, it)
                }
                composable("settings") {
                    MainSettingsRoute(navController, settings, vm, isLoggedInState, isGuestState, needLoginState)(this, it)
                }
                composable("change_password") {
                    ChangePasswordRoute(navController, settings)(this, it)
                }
                composable("about") { AboutRoute(navController)(this, it) }
                composable("vip") {
                    // After returning to "tab_smart", the trailing lambda clears the guest flag in
                    // settings and in the UI, marks the user logged out and sets needLoginState.
                    VipScreen(navController, settings, vm) {
                        // With inclusive false, everything above "tab_smart" is popped, so a stack
                        // of tab_smart, tab_profile, vip becomes tab_smart. If "tab_smart" is not
                        // on the stack, nothing is popped, but the writes below still run.
                        navController.popBackStack("tab_smart", false)
                        settings.isGuest = false
                        isGuestState.value = false
                        isLoggedInState.value = false
                        needLoginState.value = true
                    }
                }
                    composable("report") {
                        ReportDestination(navController, settings, vm)(this, it)
                    }
                    composable("quiz_home") { QuizHomeDestination(navController, vm, settings)(this, it) }
                    composable("quiz_game") { QuizGameDestination(navController, vm)(this, it) }
                    composable("quiz_result") { with(QuizResultComposable(navController, vm)) { invoke(it) } }
                    composable("records") { with(RecordsComposable(navController, vm)) { invoke(it) } }
                    composable("rank") { with(RankComposable(navController, vm)) { invoke(it) } }
                    composable("train_home") { with(TrainHomeComposable(navController, vm, settings)) { invoke(it) } }
                    composable("train_game") { with(TrainGameComposable(navController, vm)) { invoke(it) } }
                    composable("smart_game") { with(SmartGameComposable(navController, vm)) { invoke(it) } }
                    composable("test_home") { with(TestHomeComposable(navController, vm)) { invoke(it) } }
                    composable("test_game") { with(TestGameComposable(navController, vm)) { invoke(it) } }
                    composable("review") { with(ReviewHomeComposable(navController, vm)) { invoke(it) } }
                    // threshold is passed as a query parameter, as in
                    // review_game?threshold=<value>. ThresholdArgument is the builder that
                    // configures that argument.
                    composable("review_game?threshold={threshold}",
                        arguments = listOf(navArgument("threshold", ThresholdArgument))
                    ) { with(ReviewGameComposable(navController, vm)) { invoke(it) } }
            }
    }
}
