/*
 * Stateless no-op String callback that discards whatever value it is given.
 */
package com.dorberix.ui.screens

object SettingsScreenIgnoreString : (String) -> Unit { override fun invoke(it: String) {} }
