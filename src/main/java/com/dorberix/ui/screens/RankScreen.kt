/*
 * Shows the leaderboard screen, driven entirely by the view model's rank state. On entry it asks
 * the view model to load ranking data, then recomposes from whatever `rankState` it collects. The
 * `mode` string decides which section appears. `"need_confirm"` asks for a consent choice,
 * `"minor"` shows only a band, and `"ranked"` lists the top entries. The personal-best card, the
 * error text and the opt-out button sit outside that switch and depend on their own fields. Every
 * consent choice goes through `vm.setRankConsent`, and the screen only learns the outcome from the
 * next emitted state.
 */
package com.dorberix.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dorberix.QuizViewModel

@Composable
fun RankScreen(navController: NavController, vm: QuizViewModel) {
    // Collecting as state makes each new emission recompose the screen, so the mode, list and
    // error always reflect the latest value the view model published.
    val rankState by vm.rankState.collectAsState()
    // Landscape only changes the top spacer height below.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Controls the minor-declaration dialog and lives only in this composition; it is not part of
    // the view model state.
    var showMinorConfirm by remember { mutableStateOf(false) }

    // Keyed on `Unit`, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadRank() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenTopInset()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Landscape gets less top space because vertical room is scarcer there.
        Spacer(Modifier.height(if (landscape) 6.dp else 14.dp))
        Text("闯关排行榜", color = MaterialTheme.colorScheme.primary,
            fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The subtitle states the scoring rule, where a run's score is the number of levels
        // cleared in that run squared. This screen only displays `score` and `cleared` as received
        // and computes nothing itself.
        Text("分数 = 本局通关关卡数² · 每局各自计分", color = MaterialTheme.colorScheme.outline,
            fontSize = 11.sp)
        Spacer(Modifier.height(12.dp))

        // 我的成绩
        rankState.myBest?.let { mb ->
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                // Shown only when `myBest` is non-null. It therefore can appear in any mode,
                // including before consent is given.
                Column(Modifier.padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("我的最好成绩", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("${mb.score} 分", color = MaterialTheme.colorScheme.primary,
                        fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    Text("通关 ${mb.cleared} 关（本局）", fontSize = 12.sp)
                    // Both conditions are required. A rank value is never shown outside ranked
                    // mode, even if one is present in the state.
                    if (rankState.mode == "ranked" && rankState.myRank != null) {
                        Spacer(Modifier.height(2.dp))
                        Text("当前第 ${rankState.myRank} 名", fontSize = 12.sp,
                            fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // Exactly one branch renders per mode. Any other mode string renders no section here, and
        // only the shared parts above and below remain.
        when (rankState.mode) {
            "need_confirm" -> {
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF7ED))) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.Start) {
                        Text("查看排行榜前请确认", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text("排行榜会展示你的昵称与分数。请确认你本人为非未成年人（未成年人使用请由监护人操作）。",
                            fontSize = 12.sp)
                        Spacer(Modifier.height(12.dp))
                        // The adult path is the only call that passes `confirmed = true`.
                        Button(onClick = { vm.setRankConsent(confirmed = true, isMinor = false) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp)) { Text("我是成年人，同意参与排行") }
                        Spacer(Modifier.height(6.dp))
                        // The minor path does not call the view model directly. It first opens the
                        // confirmation dialog, so a single tap cannot declare minor status.
                        OutlinedButton(onClick = { showMinorConfirm = true },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp)) { Text("我是未成年人") }
                    }
                }
            }
            "minor" -> {
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF3F4F6))) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("你的位置", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                        Spacer(Modifier.height(6.dp))
                        // A null band falls back to a prompt telling the user to keep practising
                        // before a band can be shown.
                        Text(rankState.band ?: "继续练习后可查看分段",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text("为保护未成年人，这里只显示分段，不显示具体名次",
                            color = MaterialTheme.colorScheme.outline, fontSize = 11.sp,
                            textAlign = TextAlign.Center)
                    }
                }
            }
            "ranked" -> {
                Text("全国排名", fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Start)
                Spacer(Modifier.height(6.dp))
                // An empty list shows an invitation to be the first on the board, instead of
                // leaving a blank area.
                if (rankState.top.isEmpty()) {
                    Text("暂无成绩，去闯关成为第一个上榜的人吧",
                        color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                } else {
                    // Rows appear in the order of `top`. The displayed number is `r.rank` from the
                    // data, not the list index.
                    rankState.top.forEach { r ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The fixed 34 dp width keeps rank numbers aligned in one column.
                            // Ranks 1 to 3 each get a dedicated colour, and every other rank uses
                            // the outline colour.
                            Text("${r.rank}", modifier = Modifier.width(34.dp),
                                color = when (r.rank) {
                                    1 -> Color(0xFFF59E0B); 2 -> Color(0xFF9CA3AF)
                                    3 -> Color(0xFFB45309); else -> MaterialTheme.colorScheme.outline
                                },
                                fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center)
                            // An empty nickname shows an unnamed placeholder. `weight(1f)` gives
                            // the name all leftover width so the score stays at the row's end, and
                            // `maxLines = 1` keeps each row one line high.
                            Text(r.nickname.ifEmpty { "（未命名）" },
                                modifier = Modifier.weight(1f), fontSize = 14.sp, maxLines = 1)
                            Text("${r.score} 分", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        // A divider follows every row, including the last one.
                        HorizontalDivider(color = Color(0xFFF3F4F6))
                    }
                }
            }
        }

        // The error is shown in every mode, below whichever section is active.
        rankState.error?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(14.dp))
        // 退出排行榜参与
        if (rankState.mode != "need_confirm") {
            // Opting out passes `confirmed = false` and `isMinor = false`. This is hidden in
            // `need_confirm` mode, where there is nothing to leave yet.
            TextButton(onClick = { vm.setRankConsent(confirmed = false, isMinor = false) }) {
                Text("不再参与排行榜（关闭并删除我的昵称与成绩）", fontSize = 11.sp)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top) {
            // Back navigation is delegated to `PopBackStackAction` with this screen's controller.
            TextButton(onClick = PopBackStackAction(navController)) { Text("返回") }
        }
        Spacer(Modifier.height(20.dp))
    }

    // The dialog is placed outside the scrolling column, so it overlays the screen. It is
    // unaffected by scroll position.
    if (showMinorConfirm) {
        // Dismissing or cancelling only closes the dialog. Only the confirm button calls
        // `setRankConsent(confirmed = false, isMinor = true)`, and it closes the dialog first.
        AlertDialog(
            onDismissRequest = { showMinorConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showMinorConfirm = false
                    vm.setRankConsent(confirmed = false, isMinor = true)
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { showMinorConfirm = false }) { Text("取消") } },
            title = { Text("未成年人声明") },
            text = { Text("确认你/本人是否为未成年人？选择后将按对应方式处理，未成年人的原始名次不会向外公开。") },
        )
    }
}
