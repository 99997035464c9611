package com.dorberix.ui.screens

/**
 * Another no-argument callback with no effect, behaving exactly like SettingsScreenNoop1.
 */
object SettingsScreenNoop2 : () -> Unit { override fun invoke() {} }
