/*
 * Makes the same two writes as MathQuizGuestRegPromptDismiss: it hides the guest registration
 * prompt and stores in settings that the prompt has been shown.
 */
package com.dorberix.ui

import androidx.compose.runtime.MutableState
import com.dorberix.SettingsManager

internal class MathQuizGuestRegPromptDismissFromDialog(
    private val settings: SettingsManager,
    private val showGuestRegPromptState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showGuestRegPromptState.value = false
                        settings.guestRegPromptShown = true
    }
}
