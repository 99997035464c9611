/*
 * Shared click handler whose invocation does nothing, for places that need a callback.
 */
package com.dorberix.ui

internal object MathQuizNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
