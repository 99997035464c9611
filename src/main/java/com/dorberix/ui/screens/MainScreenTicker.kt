/*
 * Copies the remaining app time and the unlimited flag from SettingsManager into Compose state, so
 * the screen redraws when they change.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState
import com.dorberix.SettingsManager
import kotlinx.coroutines.delay

internal class MainScreenTicker(
    private val settings: SettingsManager,
    private val remaining: androidx.compose.runtime.MutableLongState,
    private val appUnlimited: MutableState<Boolean>
) {
    // Refreshes the remaining time and the unlimited flag once per second
    suspend operator fun invoke() {
        // Never exits by itself; it runs until the calling coroutine is cancelled.
        while (true) {
            remaining.longValue = settings.appRemaining().toLong()
            appUnlimited.value = settings.appUnlimited
            delay(1000)
        }
    }
}
