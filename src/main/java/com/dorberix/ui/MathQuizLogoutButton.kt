/*
 * Compose text button labelled for re-login whose click runs a MathQuizLogoutAction built from the
 * same view model, settings, navigation controller and three login-state flags.
 */
package com.dorberix.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager

internal class MathQuizLogoutButton(
    private val vm: QuizViewModel,
    private val settings: SettingsManager,
    private val navController: NavHostController,
    private val isLoggedIn: MutableState<Boolean>,
    private val isGuest: MutableState<Boolean>,
    private val needLogin: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A new action is built on each recomposition; it only carries the values passed to this
        // button.
        TextButton(
            onClick = MathQuizLogoutAction(vm, settings, navController, isLoggedIn, isGuest, needLogin),
            content = { Text("重新登录") },
        )
    }
}
