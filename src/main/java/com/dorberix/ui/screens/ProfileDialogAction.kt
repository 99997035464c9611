/*
 * Loads profiles on the view model, then raises the flag that shows the profile dialog.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

import com.dorberix.QuizViewModel

internal class ProfileDialogAction(
    private val vm: QuizViewModel,
    private val showProfileDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.loadProfiles()
        showProfileDialog.value = true
    }
}
