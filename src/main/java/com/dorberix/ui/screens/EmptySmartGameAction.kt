/*
 * A shared no-op action for anywhere a () -> Unit callback is required.
 */
package com.dorberix.ui.screens

internal object EmptySmartGameAction : () -> Unit { override fun invoke() = Unit }
