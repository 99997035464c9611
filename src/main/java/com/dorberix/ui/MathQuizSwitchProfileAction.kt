/*
 * Click handler that asks the view model to switch to the given profile by its id.
 */
package com.dorberix.ui

import com.dorberix.QuizViewModel
import com.dorberix.data.Profile

internal class MathQuizSwitchProfileAction(
    private val vm: QuizViewModel,
    private val profile: Profile,
) : () -> Unit {
    override fun invoke() {
        vm.switchProfile(profile.id)
    }
}
