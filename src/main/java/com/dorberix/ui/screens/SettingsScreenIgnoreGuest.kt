package com.dorberix.ui.screens

/**
 * Another no-argument callback with no effect, behaving exactly like SettingsScreenIgnoreLogout.
 */
object SettingsScreenIgnoreGuest : () -> Unit { override fun invoke() {} }
