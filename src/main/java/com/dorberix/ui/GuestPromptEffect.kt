package com.dorberix.ui

import com.dorberix.SettingsManager

internal class GuestPromptEffect(
    private val entered: Boolean,
    private val settings: SettingsManager,
    private val isGuest: androidx.compose.runtime.MutableState<Boolean>,
    private val showGuestRegPrompt: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend fun run() {
        // Asked once: a guest who has entered the app (consent given, past the login screen).
        if (entered && isGuest.value && !settings.guestRegPromptShown) showGuestRegPrompt.value = true
    }
}
