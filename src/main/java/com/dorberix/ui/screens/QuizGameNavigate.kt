/*
 * Navigation options that pop every entry down to quiz_game, removing quiz_game as well.
 */
package com.dorberix.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object QuizGameNavigate : (NavOptionsBuilder) -> Unit {
    override fun invoke(it: NavOptionsBuilder) {
        it.popUpTo("quiz_game") { inclusive = true }
    }
}
