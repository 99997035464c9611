/*
 * Sets the mul smart mode and keeps the add flag consistent with it, then saves both.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState
import com.dorberix.SettingsManager

class SmartMulToggle(
    private val settings: SettingsManager,
    private val smartMul: MutableState<Boolean>,
    private val smartAdd: MutableState<Boolean>
) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) {
        // Keeps at least one of the two smart modes switched on.
        val (nextAdd, nextMul) = if (!enabled && !readSmartAdd(smartAdd)) {
            // Turning mul off while add is off gives add=true and mul=false.
            true to false
        } else {
            // Otherwise add keeps the value it had when this was read.
            readSmartAdd(smartAdd) to enabled
        }
        setSmartAdd(smartAdd, nextAdd)
        setSmartMul(smartMul, nextMul)
        // Both flags are saved in one call, matching the states just written.
        settings.setSmartContent(nextAdd, nextMul)
    }
}
