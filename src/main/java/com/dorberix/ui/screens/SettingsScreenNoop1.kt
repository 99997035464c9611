package com.dorberix.ui.screens

/**
 * Fills a no-argument callback slot; invoking it has no effect.
 */
object SettingsScreenNoop1 : () -> Unit { override fun invoke() {} }
