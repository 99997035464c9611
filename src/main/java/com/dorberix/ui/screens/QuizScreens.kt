/*
 * Draws the three screens of the timed level challenge: a home screen that gates the start buttons
 * on the daily session, a game screen that runs a countdown for each question, and a result screen
 * that sums up the run. Every screen reads QuizViewModel state only through collectAsState on
 * homeState or gameState, and sends changes back only through vm calls. Control moves from home to
 * "quiz_game" via startQuizGame, then to "quiz_result" once gameState.finished turns true. The
 * game screen also relies on levelCompleted to show a pause between levels before it calls
 * nextQuestion.
 */
package com.dorberix.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dorberix.HomeState
import com.dorberix.QuizViewModel
import com.dorberix.R
import com.dorberix.SKIPPED_ANS
import com.dorberix.SettingsManager
import kotlinx.coroutines.delay

/**
 * Truncates to whole minutes and whole leftover seconds, padding seconds to two digits; for
 * example 125.7 gives m = 2 and ss = 5, shown as "2:05".
 */
fun fmtRemaining(s: Double): String {
    val m = (s / 60).toInt(); val ss = (s % 60).toInt()
    return "%d:%02d".format(m, ss)
}

/**
 * key is passed unchanged to vm.startQuizGame. When themeColor is true the button takes the theme
 * primary color and color is ignored, and both lists below set it true.
 */
private data class TypeBtn(val label: String, val desc: String, val color: Color, val key: String, val themeColor: Boolean = false)

@Composable
fun QuizHomeScreen(navController: NavController, vm: QuizViewModel, settings: SettingsManager) {
    val state by vm.homeState.collectAsState()

    /**
     * Keyed on Unit, so it starts when the home screen enters composition and is cancelled when it
     * leaves. It calls checkDailySession once a second so remaining time and expiry in homeState
     * keep refreshing while the screen is shown.
     */
    LaunchedEffect(Unit) {
        while (true) {
            vm.checkDailySession(settings)
            delay(1000)
        }
    }

    val addTypes = listOf(TypeBtn("加减闯关", "每关9题 · 加减混合", OpColors.AddSub, "addsub", true))
    val mulTypes = listOf(TypeBtn("乘除闯关", "每关9题 · 乘除混合 · 经典模式", OpColors.MulDiv, "mixed", true))

    /**
     * Start buttons need a started, unexpired day; unlimited mode is not checked here, so it still
     * depends on dayStarted.
     */
    val canStart = state.dayStarted && !state.expired

    /**
     * Landscape spreads the content over three side-by-side scroll columns; portrait stacks the
     * same pieces in one column.
     */
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenTopInset()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isLandscape) {
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The 1.05 weight gives the status column slightly more width than the two other
                // columns.
                CenteredScrollColumn(modifier = Modifier.weight(1.05f)) {
                    Spacer(Modifier.height(2.dp))
                    StatusCard(state)
                    Spacer(Modifier.height(8.dp))
                    Text("答错一题即终止闯关 ", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    InitButton(state, vm, settings)
                }
                CenteredScrollColumn(modifier = Modifier.weight(1f)) {
                    Spacer(Modifier.height(2.dp))
                    TypeSection(vm, navController, canStart, addTypes, 64.dp)
                    Spacer(Modifier.height(8.dp))
                    TypeSection(vm, navController, canStart, mulTypes, 64.dp)
                }
                CenteredScrollColumn(modifier = Modifier.weight(1f)) {
                    Spacer(Modifier.height(2.dp))
                    HistoryAndRankButtons(navController, compact = true)
                }
            }
        } else {
            CenteredScrollColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                Spacer(Modifier.height(2.dp))
                StatusCard(state)
                Spacer(Modifier.height(16.dp))
                Text("答错一题即终止闯关 ", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                TypeSection(vm, navController, canStart, addTypes, 68.dp)
                Spacer(Modifier.height(6.dp))
                TypeSection(vm, navController, canStart, mulTypes, 68.dp)
                Spacer(Modifier.height(4.dp))
                InitButton(state, vm, settings)
                Spacer(Modifier.height(12.dp))
                HistoryAndRankButtons(navController, compact = false)
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

@Composable
private fun StartBtn(
    vm: QuizViewModel, navController: NavController,
    canStart: Boolean, btn: TypeBtn, height: Dp
) {
    // canStart is checked again inside onClick although enabled already blocks taps. startQuizGame
    // runs before navigate, so the chosen key reaches the view model before the game route is
    // pushed.
    Button(
        onClick = { if (canStart) { vm.startQuizGame(btn.key); navController.navigate("quiz_game") } },
        modifier = Modifier.fillMaxWidth().height(height),
        enabled = canStart,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = if (btn.themeColor) MaterialTheme.colorScheme.primary else btn.color)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(btn.label, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text(btn.desc, fontSize = 11.sp, color = Color.White.copy(alpha = 0.8f))
        }
    }
    // The trailing spacer follows every button, including the last one in a TypeSection, so
    // callers add less spacing of their own.
    Spacer(Modifier.height(8.dp))
}

/**
 * The card turns light red whenever the day cannot be played, whether not yet started or expired.
 * Unlimited mode is checked first, so it never shows remaining time or the expiry line, even when
 * those flags are set.
 */
@Composable private fun StatusCard(state: HomeState) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (state.dayStarted && !state.expired) MaterialTheme.colorScheme.surfaceVariant else Color(0xFFFEE2E2))
    ) {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
            Text("今日闯关情况", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            if (state.unlimited) {
                Text("不限时", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Text("已关闭每日闯关限时，随时可闯")
                // A todayBest of 0 or less shows a dash instead of a level number.
                Text("今日最高：${if (state.todayBest > 0) "第${state.todayBest}关" else "—"}")
                Text("已闯次数：${state.todayCount}")
            } else if (state.dayStarted) {
                // Remaining time below 60 seconds switches to the error color as a warning.
                Text("剩余：${fmtRemaining(state.remaining)}", color = if (state.remaining < 60) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Text("今日最高：${if (state.todayBest > 0) "第${state.todayBest}关" else "—"}")
                Text("已闯次数：${state.todayCount}")
                if (state.expired) Text("今日时间已用完", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            } else {
                Text("今日尚未开始闯关", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable private fun InitButton(state: HomeState, vm: QuizViewModel, settings: SettingsManager) {
    // Shown only before the day starts and while not expired. Once initQuizDay updates homeState,
    // the next recomposition removes the button.
    if (!state.dayStarted && !state.expired) {
        Spacer(Modifier.height(4.dp))
        Button(
            onClick = { vm.initQuizDay(settings) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp)
        , content = QuizScreensButtonInit)
    }
}

@Composable private fun HistoryAndRankButtons(navController: NavController, compact: Boolean) {
    // The compact height is used only by the landscape layout.
    val h = if (compact) 44.dp else 46.dp
    OutlinedButton(
        onClick = NavigateToRecords(navController),
        modifier = Modifier.fillMaxWidth().height(h),
        shape = RoundedCornerShape(12.dp)
    , content = QuizScreensOutlinedButtonHistory)
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
        onClick = { navController.navigate("rank") },
        modifier = Modifier.fillMaxWidth().height(h),
        shape = RoundedCornerShape(12.dp)
    , content = QuizScreensOutlinedButtonRanking)
}

@Composable
private fun TypeSection(
    vm: QuizViewModel,
    navController: NavController,
    canStart: Boolean,
    types: List<TypeBtn>,
    btnHeight: Dp
) {
    // Each entry becomes one full-width StartBtn sharing the same canStart gate and height.
    types.forEach { btn ->
        StartBtn(vm, navController, canStart, btn, btnHeight)
    }
}

// ─── Quiz Game ─────────────────────────────────────
@Composable
fun QuizGameScreen(navController: NavController, vm: QuizViewModel) {
    val state by vm.gameState.collectAsState()

    // Keyed on finished, so it restarts when the flag flips. The 300 ms delay leaves the last
    // answer feedback on screen before the result route opens.
    LaunchedEffect(state.finished) {
        if (state.finished) { delay(300); navController.navigate("quiz_result", QuizGameNavigate) }
    }

    // Show level completion
    if (state.levelCompleted > 0 && state.isActive) {
        // Keyed on levelCompleted, so each newly completed level gets its own 1500 ms pause before
        // nextQuestion. Because it sits inside this branch, leaving the branch cancels the pending
        // call.
        LaunchedEffect(state.levelCompleted) {
            delay(1500)
            vm.nextQuestion()
        }
        Box(modifier = Modifier.fillMaxSize().screenTopInset(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(painterResource(R.drawable.result_celebrate), contentDescription = null, modifier = Modifier.size(80.dp))
                Spacer(Modifier.height(16.dp))
                Text("第 ${state.levelCompleted} 关通过！", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(8.dp))
                Text("进入第 ${state.levelCompleted + 1} 关...", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Returning early hides the question UI entirely while the level-passed pause is shown.
        return
    }

    // Nothing is drawn when there is no current question.
    val q = state.currentQuestion ?: return
    // Both values are keyed on the expression text, so a new question gets fresh state; -1 means
    // no option chosen.
    var selected by remember(q.expr) { mutableIntStateOf(-1) }
    var answered by remember(q.expr) { mutableStateOf(false) }

    // Converts seconds per question to milliseconds; for example 5.0 becomes 5000.
    val totalMs = (state.timePerQ * 1000).toLong()
    // Polls every 50 ms until the player answers or totalMs has passed. If time runs out while
    // still unanswered and active, it submits SKIPPED_ANS and sets answered so the options lock.
    // It restarts on a new expression or a change in isActive, and exits at once while inactive.
    LaunchedEffect(q.expr, state.isActive) {
        if (!state.isActive) return@LaunchedEffect
        val startTime = System.currentTimeMillis()
        // Clears any selection left from a previous run of this effect for the same question.
        selected = -1; answered = false
        while (!answered && System.currentTimeMillis() - startTime < totalMs) {
            delay(50)
            // timer tick handled by other effect
            if (!state.isActive) return@LaunchedEffect
        }
        // Time ran out without an answer
        if (!answered && state.isActive) {
            vm.answerQuestion(SKIPPED_ANS)
            answered = true
            selected = -1
        }
    }

    // Timer
    var elapsed by remember(q.expr) { mutableLongStateOf(0L) }
    // A second loop only advances elapsed for the display. It stops as soon as an answer is given,
    // which freezes the label and bar at the time of answering.
    LaunchedEffect(q.expr, state.isActive) {
        if (!state.isActive) return@LaunchedEffect
        val start = System.currentTimeMillis()
        while (!answered && state.isActive) { delay(50); elapsed = System.currentTimeMillis() - start }
    }
    // remaining is clamped at 0, and left rounds up to whole seconds: 4001 ms shows 5, 4000 shows
    // 4, 1 shows 1 and 0 shows 0.
    val remaining = (totalMs - elapsed).coerceAtLeast(0)
    val left = ((remaining + 999) / 1000).toInt()

    Column(modifier = Modifier.fillMaxSize().screenTopInset().padding(horizontal = 16.dp, vertical = 0.dp), horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(12.dp))

        // Level header
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Text("闯关模式", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFFDC2626))
        }
        Spacer(Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Text("第 ${state.level} 关 · 第 ${state.qIndex + 1}/${state.totalQ} 题", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }

        // Timer
        Text("${left}s", fontSize = 18.sp, fontWeight = FontWeight.Bold,
            color = when { remaining > 3000 -> Color(0xFF16A34A); remaining > 1000 -> Color(0xFFF59E0B); else -> Color(0xFFDC2626) },
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        // Bar width is remaining / totalMs, with the divisor kept at least 1 so a zero time limit
        // cannot divide by zero. For example, 2500 of 10000 ms gives a quarter-width amber bar.
        // The colors are green above 3000 ms, amber above 1000 ms and red below, the same
        // thresholds as the seconds label.
        Box(modifier = Modifier.fillMaxWidth().height(10.dp).padding(vertical = 4.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFFE5E7EB)), contentAlignment = Alignment.TopStart) {
            Box(modifier = Modifier.fillMaxWidth((remaining / totalMs.toFloat().coerceAtLeast(1f))).fillMaxHeight().background(
                when { remaining > 3000 -> Color(0xFF16A34A); remaining > 1000 -> Color(0xFFF59E0B); else -> Color(0xFFDC2626) }
            ))
        }
        Spacer(Modifier.height(16.dp))

        // Question
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("请计算", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                Text(q.expr, fontSize = 44.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(16.dp))

        // Options grid
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // A 2×3 grid holds up to six options, with idx = row * 3 + col, so idx 4 is row 1,
            // column 1. Empty slots become weighted spacers so every cell keeps the same width,
            // and options past the sixth are not drawn.
            for (row in 0..1) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    for (col in 0..2) {
                        val idx = row * 3 + col
                        if (idx < q.opts.size) {
                            val opt = q.opts[idx]
                            // Options are matched by value, so two options with the same number
                            // would highlight together.
                            val isSel = opt == selected
                            val isAns = opt == q.ans
                            // Before answering only the selection is tinted. Afterwards a correct
                            // pick or the unpicked correct option turns green, a wrong pick turns
                            // red, and the rest turn grey. After a timeout selected is -1, so only
                            // the correct option turns green.
                            val bg = when {
                                !answered -> if (isSel) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
                                isSel && isAns -> Color(0xFFDCFCE7)
                                isSel && !isAns -> Color(0xFFFEE2E2)
                                !isSel && isAns -> Color(0xFFDCFCE7)
                                else -> Color(0xFFF3F4F6)
                            }
                            // clickable is disabled once answered, so only one answer per question
                            // reaches answerQuestion. Local state is set first so the highlight
                            // shows without waiting for gameState.
                            Card(
                                modifier = Modifier.weight(1f).height(64.dp).clickable(!answered) { selected = opt; answered = true; vm.answerQuestion(opt) },
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(containerColor = bg)
                            ) {
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text("$opt", fontSize = 24.sp, fontWeight = FontWeight.Medium)
                                }
                            }
                        } else Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        if (answered) {
            // Correctness is inferred from whether the newest wrongList entry has the current
            // expression, not from comparing selected with q.ans.
            val wrong = state.wrongList.lastOrNull()
            val isErr = wrong != null && wrong.expr == q.expr
            Text(
                if (isErr) "错误，正确答案是 ${q.ans}" else "正确！",
                modifier = Modifier.fillMaxWidth(),
                color = if (isErr) Color(0xFFDC2626) else Color(0xFF16A34A),
                fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(4.dp))
            // The failure line appears only when this answer was wrong and the view model has also
            // marked the run finished.
            if (isErr && state.finished) {
                Text("闯关失败 ", color = Color(0xFFDC2626), fontSize = 16.sp,
                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

// ─── Quiz Result ───────────────────────────────────
@Composable
fun QuizResultScreen(navController: NavController, vm: QuizViewModel) {
    val state by vm.gameState.collectAsState()
    // won needs at least one completed level and no failure flag.
    val passed = state.levelCompleted
    val won = passed > 0 && !state.failed
    // Counts the questions reached: full earlier levels plus the current index. For example, level
    // 3 with totalQ 9 and qIndex 4 gives 2 * 9 + 5 = 23.
    val total = (state.level - 1) * state.totalQ + state.qIndex + 1

    Column(
        modifier = Modifier.fillMaxSize().screenTopInset().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // won is checked before failed. A state with no completed level and no failure falls to
        // the error branch.
        when {
            won -> {
                Image(painterResource(R.drawable.result_pass), contentDescription = null, modifier = Modifier.size(80.dp))
                Spacer(Modifier.height(16.dp))
                Text("恭喜通关！", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(8.dp))
                Text("你是秒算侠！", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text("已通过全部 10 关", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            state.failed -> {
                Image(painterResource(R.drawable.result_retry), contentDescription = null, modifier = Modifier.size(64.dp))
                Spacer(Modifier.height(12.dp))
                Text("闯关失败", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("到达第 ${state.level} 关 · 答对 ${state.correctCount}/${total} 题", style = MaterialTheme.typography.titleMedium)
            }
            else -> {
                Image(painterResource(R.drawable.result_error), contentDescription = null, modifier = Modifier.size(64.dp))
                Spacer(Modifier.height(12.dp))
                Text("数据异常，请返回重试", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("请返回重试", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(32.dp))
        // Pops back to the challenge home this game was started from (quiz_home or the
        // tab_challenge tab; quiz_game is already off the stack), so its session poll runs again.
        Button(onClick = PopBackStackAction(navController),
            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(12.dp)
        , content = QuizScreensButtonBackHome)
        Spacer(Modifier.height(10.dp))
        // popUpTo "main" inclusive removes the existing main entry and everything above it, so a
        // single fresh main stays on the back stack.
        OutlinedButton(onClick = { navController.navigate("main") { popUpTo("main") { inclusive = true } } },
            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(12.dp)
        ) { Text("返回首页") }
    }
}
