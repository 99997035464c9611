/*
 * Cleanup for the lifecycle effect. It detaches the observer and stops the heartbeat, so leaving
 * composition ends the heartbeat even without an ON_PAUSE.
 */
package com.dorberix.ui

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dorberix.QuizViewModel

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val vm: QuizViewModel,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        vm.stopHeartbeat()
    }
}
