package com.dorberix.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorberix.SettingsManager

/**
 * Composable wrapper whose click hands the guest prompt state and settings to
 * MathQuizGuestRegPromptDismiss.
 */
internal class MathQuizGuestPromptButton(
    private val settings: SettingsManager,
    private val showGuestRegPrompt: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = MathQuizGuestRegPromptDismiss(settings, showGuestRegPrompt),
            content = { Text("以后再说") },
        )
    }
}
