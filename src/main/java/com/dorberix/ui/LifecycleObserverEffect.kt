/*
 * Ties the quiz heartbeat to the host lifecycle. An observer starts the heartbeat on resume for
 * logged-in non-guests and stops it on pause, and the returned disposable removes the observer
 * when the effect ends.
 */
package com.dorberix.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dorberix.QuizViewModel

/**
 * app 回前景時啟動心跳，進入背景時停止心跳。
 */
internal class LifecycleObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val vm: QuizViewModel,
    private val isLoggedIn: androidx.compose.runtime.MutableState<Boolean>,
    private val isGuest: androidx.compose.runtime.MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The login and guest flags are read as each event arrives, so changes made after setup
        // still count.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // 僅登入用戶（非訪客）才連心跳
                    if (isLoggedIn.value && !isGuest.value) {
                        vm.startHeartbeat()
                    }
                }
                Lifecycle.Event.ON_PAUSE -> vm.stopHeartbeat()
                else -> Unit
            }
        }
        // If the owner is already resumed, adding the observer replays ON_RESUME at once, so the
        // heartbeat starts without waiting for the next resume.
        lifecycleOwner.lifecycle.addObserver(observer)
        return LifecycleObserverDisposable(lifecycleOwner, observer, vm)
    }
}
