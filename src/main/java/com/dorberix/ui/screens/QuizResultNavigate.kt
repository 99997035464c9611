/*
 * Navigation options that pop entries above main, keeping main on the stack.
 */
package com.dorberix.ui.screens

import androidx.navigation.NavOptionsBuilder

internal object QuizResultNavigate : (NavOptionsBuilder) -> Unit {
    override fun invoke(it: NavOptionsBuilder) {
        it.popUpTo("main")
    }
}
