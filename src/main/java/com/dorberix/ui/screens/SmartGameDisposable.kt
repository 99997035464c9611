/*
 * A disposal result that calls resetSmart on the view model when its owning disposable effect is
 * disposed.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.dorberix.QuizViewModel

internal class SmartGameDisposable(private val vm: QuizViewModel) : DisposableEffectResult {
    override fun dispose() { vm.resetSmart() }
}
