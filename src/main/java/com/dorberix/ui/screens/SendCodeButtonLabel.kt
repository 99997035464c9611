/*
 * Composable label for the send-code button that shows the sending text, the remaining seconds or
 * the default text.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SendCodeButtonLabel(
    private val sendingCodeState: MutableState<Boolean>,
    private val countdownState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Sending takes priority over the countdown; e.g. a countdown of 42 shows "42s", while 0
        // or below shows the default text.
        Text(
            if (sendingCode(sendingCodeState)) "发送中..."
            else if (countdown(countdownState) > 0) "${countdown(countdownState)}s"
            else "获取验证码"
        )
    }
}
