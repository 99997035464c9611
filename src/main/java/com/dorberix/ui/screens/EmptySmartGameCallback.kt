/*
 * A no-op () -> Unit object, visible only inside this file.
 */
package com.dorberix.ui.screens

private object EmptySmartGameCallback : () -> Unit { override fun invoke() = Unit }
