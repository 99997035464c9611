/*
 * Composable stub that ignores its enabled flag and click callback, drawing nothing.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun HuaweiLoginButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // no-op: renders nothing
}
