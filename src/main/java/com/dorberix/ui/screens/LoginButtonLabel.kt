/*
 * Renders the login button's content inside a row, reading the caller's shared state holders: a
 * small progress spinner while loading, otherwise a text label picked from the mode flags.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LoginButtonLabel(
    loading: MutableState<Boolean>,
    isHuaweiBind: MutableState<Boolean>,
    huaweiBindRegister: MutableState<Boolean>,
    isForgot: MutableState<Boolean>,
    isRegister: MutableState<Boolean>
) {
    // Loading overrides every mode flag, and the early return skips label selection so that only
    // the spinner is shown.
    if (loading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        return
    }
    // Branches are checked in order, so bind mode overrides forgot and register modes, and within
    // bind mode the second flag picks between its two labels.
    val text = when {
        isHuaweiBind.value -> if (huaweiBindRegister.value) "注册并绑定" else "绑定并登录"
        isForgot.value -> "重置密码"
        isRegister.value -> "注册并登录"
        else -> "登录"
    }
    Text(text)
}
