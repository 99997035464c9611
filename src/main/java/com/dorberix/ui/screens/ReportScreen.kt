/*
 * Renders two read-only pages, a study report and a list of past run records, each inside
 * ListScreen's back-button header and scrolling column. Both ask the view model to load when they
 * enter composition and then redraw from the state it exposes, so data arrives asynchronously. The
 * report switches on four states: loading, a membership prompt, an error with retry, and the
 * finished data drawn as Section cards.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.engine.LEVEL_LABEL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Title row with a back button, over a scrolling column. */
@Composable
private fun ListScreen(navController: NavController, title: String, content: @Composable () -> Unit) {
    // This is a plain Column, not a lazy list, so every row of a long list is composed at once.
    Column(modifier = Modifier.fillMaxSize().screenTopInset().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = PopBackStackAction(navController), content = MoreScreensTextButtonBack)
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        content()
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}

// ─── 学习报告（VIP）────────────────────────────────
@Composable
fun ReportScreen(navController: NavController, settings: SettingsManager, vm: QuizViewModel) {
    val state by vm.reportState.collectAsState()
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition. The retry button below calls loadReport again directly.
    LaunchedEffect(Unit) { vm.loadReport() }
    ListScreen(navController, "学习报告") {
        // Binding the state to s lets the Error and Ready branches smart-cast it to read message
        // and data.
        when (val s = state) {
            QuizViewModel.ReportState.Loading -> Text("加载中…", color = MaterialTheme.colorScheme.outline)
            QuizViewModel.ReportState.NeedVip -> {
                Text("学习报告为 VIP 功能")
                Button(onClick = { navController.navigate("vip") }) { Text("开通 VIP") }
            }
            is QuizViewModel.ReportState.Error -> {
                Text(s.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = { vm.loadReport() }) { Text("重试") }
            }
            is QuizViewModel.ReportState.Ready -> {
                val d = s.data
                Text(d.profileName, color = MaterialTheme.colorScheme.outline)
                Section("今日练习") {
                    Text("闯关 ${d.today.cnt} 次 · 答题 ${d.today.questions} 道 · 答对 ${d.today.correct} · 答错 ${d.today.wrong}")
                    Text("正确率 ${d.today.accuracy}% · 用时 ${d.today.minutes} 分钟")
                }
                // One bar per day, scaled to the busiest day of the week.
                Section("近 7 天") {
                    // The longest bar belongs to the day with the most questions. An empty week
                    // gives null and falls back to 1, and coerceAtLeast(1) keeps an all-zero week
                    // from dividing by zero. For example, counts 30 and 15 give max 30 and width
                    // fractions 1.0 and 0.5.
                    val max = d.week.maxOfOrNull { it.questions }?.coerceAtLeast(1) ?: 1
                    d.week.forEach { day ->
                        Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Only the last five characters of the date are shown, to fit the
                            // fixed 48dp label column.
                            Text(day.date.takeLast(5), Modifier.width(48.dp), fontSize = 12.sp)
                            // The weighted outer Box takes the width left between the two labels,
                            // and the bar fills its fraction of that, not of the whole row.
                            Box(Modifier.weight(1f)) {
                                Box(Modifier.fillMaxWidth(day.questions / max.toFloat()).height(10.dp)
                                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(3.dp)))
                            }
                            Text("${day.questions} 题 · ${day.accuracy}%", Modifier.padding(start = 6.dp), fontSize = 12.sp)
                        }
                    }
                }
                Section("熟练度") {
                    val m = d.mastery
                    // The five levels are listed in a fixed order. A key without a label prints
                    // the raw key, and one without a colour uses the insufficient-data colour.
                    listOf("master" to m.master, "fluent" to m.fluent, "average" to m.average, "rusty" to m.rusty, "novice" to m.novice)
                        .forEach { (k, n) -> Text("${LEVEL_LABEL[k] ?: k}：$n 题", color = LevelColors[k] ?: InsufficientColor) }
                    Text("数据不足：${m.insufficient} 题", color = InsufficientColor)
                }
                Section("易错题") {
                    // An empty list draws only this message, and a non-empty one draws only the
                    // rows.
                    if (d.wrong.isEmpty()) Text("暂无错题", color = MaterialTheme.colorScheme.outline)
                    d.wrong.forEach { Text("${it.expr}　错 ${it.wrongCount} 次") }
                }
            }
        }
    }
}

// ─── 闯关记录 ─────────────────────────────────────
@Composable
fun RecordsScreen(navController: NavController, vm: QuizViewModel) {
    val records by vm.records.collectAsState()
    LaunchedEffect(Unit) { vm.loadRecords() }
    val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    ListScreen(navController, "闯关记录") {
        if (records.isEmpty()) Text("暂无记录", color = MaterialTheme.colorScheme.outline)
        records.forEach { r ->
            Section(fmt.format(Date(r.startTime)) + "　" + (if (r.qType == "addsub") "加减闯关" else "乘除闯关")) {
                Text("到达第 ${r.levelReached} 关 · 答对 ${r.correctCount}/${r.totalQuestions} 题")
                // Total time is truncated, not rounded, so 95.7 shows as 95. The average keeps one
                // decimal, so 2.46 shows as 2.5.
                Text("用时 ${r.sessionTotalTime.toInt()} 秒 · 平均 ${"%.1f".format(r.avgTimePerQuestion)} 秒/题",
                    color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
            }
        }
    }
}
