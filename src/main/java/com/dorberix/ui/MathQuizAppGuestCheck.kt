package com.dorberix.ui

import androidx.compose.runtime.MutableState

import com.dorberix.SettingsManager

/**
 * Only ever turns guest mode on; if logged in or awaiting login, nothing changes.
 */
internal fun checkGuestFallback(settings: SettingsManager, isLoggedIn: MutableState<Boolean>, needLogin: MutableState<Boolean>, isGuest: MutableState<Boolean>) {
    if (!isLoggedIn.value && !needLogin.value) {
        // Neither logged in nor waiting for login: continue as guest.
        settings.isGuest = true
        isGuest.value = true
    }
}
