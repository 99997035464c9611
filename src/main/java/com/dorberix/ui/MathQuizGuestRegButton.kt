/*
 * Compose button that takes the user out of guest mode from the registration prompt. On click it
 * hides the prompt, records in settings that the prompt was shown, and clears the persisted guest
 * flag along with the guest and login states in the UI.
 */
package com.dorberix.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorberix.SettingsManager

internal class MathQuizGuestRegButton(
    private val settings: SettingsManager,
    private val showGuestRegPromptState: MutableState<Boolean>,
    private val isGuestState: MutableState<Boolean>,
    private val isLoggedInState: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TextButton(onClick = {
                showGuestRegPromptState.value = false
                    settings.guestRegPromptShown = true
                    settings.isGuest = false
                    isGuestState.value = false
                    isLoggedInState.value = false
        }) { Text("立即注册") }
    }
}
