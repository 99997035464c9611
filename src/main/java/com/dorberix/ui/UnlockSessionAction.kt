/*
 * Unlocks the session. The stored flag stops the lock loop from relocking, and the lock screen
 * clears.
 */
package com.dorberix.ui

import com.dorberix.SettingsManager

/** 解鎖本次 session */
internal class UnlockSessionAction(
    private val settings: SettingsManager,
    private val isLocked: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        settings.sessionUnlocked = true
        isLocked.value = false
    }
}
