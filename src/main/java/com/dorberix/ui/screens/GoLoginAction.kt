/*
 * Wraps an onGoLogin lambda so that invoking this object just forwards the call.
 */
package com.dorberix.ui.screens

internal class GoLoginAction(private val onGoLogin: () -> Unit) : () -> Unit {
    override fun invoke() { onGoLogin() }
}
