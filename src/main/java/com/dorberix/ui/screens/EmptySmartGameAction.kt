package com.dorberix.ui.screens

/**
 * Shared no-op action; invoking it does nothing and has no side effects.
 */
private object EmptySmartGameAction : () -> Unit { override fun invoke() = Unit }
