/*
 * Renders a profile nickname inside a row at 14sp, plain white when the profile is free.
 */
package com.dorberix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.dorberix.data.Profile

internal class MathQuizProfileNameText(
    private val occupied: Boolean,
    private val profile: Profile,
) {
    @Composable
    operator fun RowScope.invoke() {
        // When occupied, a suffix is appended and alpha drops to 0.35, so both cues follow the one
        // flag.
        Text(if (occupied) "${profile.nickname} \u00B7他机使用中" else profile.nickname,
            fontSize = 14.sp, color = if (occupied) Color.White.copy(0.35f) else Color.White)
    }
}
