/*
 * Stateless no-op logout callback; invoking it does nothing at all.
 */
package com.dorberix.ui.screens

object SettingsScreenIgnoreLogout : () -> Unit { override fun invoke() {} }
