/*
 * Applies theme t's key to local state, stored settings and the onThemeChange listener.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

import com.dorberix.SettingsManager
import com.dorberix.ui.theme.EyeTheme

internal class ThemeSelectAction(
    private val t: EyeTheme,
    private val settings: SettingsManager,
    private val onThemeChange: (String) -> Unit,
    private val eyeTheme: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Local state updates before settings, and both update before the listener fires.
        eyeTheme.value = t.key; settings.eyeTheme = t.key
        onThemeChange(t.key)
    }
}
