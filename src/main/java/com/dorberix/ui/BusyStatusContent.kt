/*
 * Renders a full-screen notice for a profile that is in use on another device. It reads the
 * occupied profile's id and name from one observed state and the switchable profiles from another,
 * so a change to either recomposes the screen. Each profile gets a button that runs
 * MathQuizSwitchProfileAction with the shared view model. The button's label is
 * MathQuizProfileNameText, which receives a flag marking the occupied profile. A spinner at the
 * bottom signals the wait for automatic recovery.
 */
package com.dorberix.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorberix.QuizViewModel
import com.dorberix.R
import com.dorberix.data.Profile
import kotlin.Pair

/** 档案被其他设备占用时的提示页（显示档案名 + 可切换的档案列表）。 */
internal class BusyStatusContent(
    private val hbInfo: androidx.compose.runtime.State<Pair<Int, String>?>,
    private val hbProfiles: androidx.compose.runtime.State<List<Profile>>,
    private val vm: QuizViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val info = hbInfo.value
        // A null pair or an empty name falls back to "当前", so Pair(3, "") renders 档案「当前」.
        val profileName = info?.second?.ifEmpty { null } ?: "当前"
        // When info is null this becomes 0, so only a profile whose id is 0 can then be flagged as
        // occupied.
        val occupiedId = info?.first ?: 0
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(R.drawable.status_busy),
                contentDescription = null,
                modifier = Modifier.size(64.dp)
            )
            Spacer(Modifier.height(16.dp))
            Text("档案「$profileName」正在其他设备使用", color = Color.White,
                fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text("请关闭其他设备上打开的秒算侠页面\n等待几秒后自动恢复", color = Color.White.copy(alpha = 0.7f),
                 fontSize = 14.sp,
            )
            // 可切换到其他档案
            if (hbProfiles.value.isNotEmpty()) {
                // This spacing and the prompt appear only when the list is non-empty; with no
                // profiles, just the message and the spinner show.
                Spacer(Modifier.height(20.dp))
                Text("或选择其他档案：", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    for (p in hbProfiles.value) {
                        // The occupied profile is only labelled differently; its button still
                        // switches to it like the others.
                        val isOccupied = p.id == occupiedId
                        // The action class is passed directly as the () -> Unit onClick, and a new
                        // instance is built on each recomposition.
                        OutlinedButton(onClick = MathQuizSwitchProfileAction(vm, p)) {
                            // MathQuizProfileNameText is a composable function object, so
                            // with(...) { invoke() } calls it inside the button's content scope.
                            with(MathQuizProfileNameText(isOccupied, p)) { invoke() }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // No progress value is given, so the indicator spins indefinitely while the screen
            // waits.
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
        }
    }
}
