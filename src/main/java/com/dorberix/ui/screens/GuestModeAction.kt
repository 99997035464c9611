/*
 * Sets settings.isGuest to true before running onGuestMode, so the callback sees the flag.
 */
package com.dorberix.ui.screens

import com.dorberix.SettingsManager

internal class GuestModeAction(
    private val settings: SettingsManager,
    private val onGuestMode: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        settings.isGuest = true
        onGuestMode()
    }
}
