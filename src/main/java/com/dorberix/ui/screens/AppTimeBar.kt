/*
 * Shows a card with today's remaining app-usage time, treating the value from
 * settings.appRemaining() as seconds and rendering it as minutes and seconds. Two remembered
 * states hold the remaining time and the unlimited flag. A LaunchedEffect loop refreshes both from
 * SettingsManager once per second, and each change recomposes the bar. When the unlimited flag is
 * set, nothing is drawn.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorberix.SettingsManager
import kotlinx.coroutines.delay

/**
 * 软件使用时间栏：显示今日剩余可用时长
 */
@Composable
fun AppTimeBar(
    settings: SettingsManager,
    modifier: Modifier = Modifier
) {
    // Recompose every second to update display
    val remaining = remember { mutableLongStateOf(settings.appRemaining().toLong()) }
    // The unlimited flag is kept as state so that turning the setting on or off while the screen
    // is open takes effect within a second.
    val appUnlimited = remember { mutableStateOf(settings.appUnlimited) }

    // Keyed on Unit, so the loop starts once when the bar enters composition and is cancelled, at
    // the delay, when it leaves. It runs before the early return below, so polling continues while
    // the bar is hidden and the bar can reappear.
    LaunchedEffect(Unit) {
        while (true) {
            remaining.longValue = settings.appRemaining().toLong()
            appUnlimited.value = settings.appUnlimited
            delay(1000)
        }
    }

    // 不限时长时整条时长显示隐藏
    if (appUnlimited.value) return

    // For example, 125 seconds gives 2 minutes and 5 seconds, shown as "2分5秒". Seconds are not
    // zero-padded.
    val minutes = remaining.longValue / 60
    val seconds = remaining.longValue % 60
    val display = "${minutes}分${seconds}秒"

    // Warning colors when < 5 minutes
    val isLowTime = remaining.longValue < 300 // 5 minutes
    // The warning background is a fixed light red rather than a theme colour, paired with the
    // theme's error colour for the text.
    val bgColor = if (isLowTime) Color(0xFFFEE2E2) else MaterialTheme.colorScheme.surfaceVariant
    val textColor = if (isLowTime) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = bgColor
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "今日可用：",
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = display,
                color = textColor,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
