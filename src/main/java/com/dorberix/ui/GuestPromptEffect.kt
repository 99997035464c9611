package com.dorberix.ui

import com.dorberix.SettingsManager

internal class GuestPromptEffect(
    private val entered: Boolean,
    private val settings: SettingsManager,
    private val isGuest: androidx.compose.runtime.MutableState<Boolean>,
    private val showGuestRegPrompt: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend fun run() {
    }
}
