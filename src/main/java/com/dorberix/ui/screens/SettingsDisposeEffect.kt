/*
 * Disposal resets settingsAuthed to false, undoing the grant that SettingsPinLogin sets after a
 * correct pin.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.dorberix.SettingsManager

class SettingsDisposeEffect(private val settings: SettingsManager) : DisposableEffectResult {
            override fun dispose() { settings.settingsAuthed = false }
        }
