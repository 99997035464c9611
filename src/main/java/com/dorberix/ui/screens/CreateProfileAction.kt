/*
 * Sends the typed profile name to the view model for creation, with a callback that handles the
 * outcome.
 */
package com.dorberix.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorberix.QuizViewModel

internal class CreateProfileAction(
    private val vm: QuizViewModel,
    private val newName: MutableState<String>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val trimmed = newName.value.trim()
        // Whitespace-only input such as "  " sends nothing.
        if (trimmed.isEmpty()) return
        vm.createProfile(trimmed, CreateProfileResultCallback(context, newName))
    }
}
