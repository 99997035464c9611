/*
 * Sets the add smart mode and keeps the mul flag consistent with it, then saves both.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState
import com.dorberix.SettingsManager

class SmartAddToggle(
    private val settings: SettingsManager,
    private val smartAdd: MutableState<Boolean>,
    private val smartMul: MutableState<Boolean>
) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) {
        // Keeps at least one of the two smart modes switched on.
        val (nextAdd, nextMul) = if (!enabled && !readSmartMul(smartMul)) {
            // Turning add off while mul is off gives add=false and mul=true.
            false to true
        } else {
            // Otherwise mul keeps the value it had when this was read.
            enabled to readSmartMul(smartMul)
        }
        setSmartAdd(smartAdd, nextAdd)
        setSmartMul(smartMul, nextMul)
        // Both flags are saved together, after the states are updated.
        settings.setSmartContent(nextAdd, nextMul)
    }
}
