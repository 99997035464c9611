/*
 * Builds the practice screens, which share one layout: training by operator and module, tests by
 * type, review of often-missed expressions, and smart flashcards in timed segments. Home screens
 * pick options and navigate to a game route. Game screens read their run from QuizViewModel
 * StateFlows. QuestionPane draws every mode's question. A local picked value, reset per question,
 * locks its options and brings up AnswerFeedback, and a finished run ends in ResultPane.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.engine.PracticeContent
import com.dorberix.engine.Question
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// ─── 专项练习：训练 / 测试 / 错题回顾 / 智能闪卡 ─────────────────

/** Back button and title above a practice screen's content, which scrolls. */
@Composable
private fun PracticeColumn(navController: NavController, title: String, content: @Composable ColumnScope.() -> Unit) {
    // The whole column scrolls, so content placed here is measured with unbounded height and
    // cannot hold a vertically scrolling list that lacks a fixed height.
    Column(
        modifier = Modifier.fillMaxSize().screenTopInset().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = PopBackStackAction(navController), content = MoreScreensTextButtonBack)
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/** A filled button when selected, else an outlined one. */
@Composable
private fun Choice(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Selection only changes the style. The same onClick runs for the selected and the unselected
    // button, so a caller also sees clicks on a choice that is already selected.
    if (selected) Button(onClick = onClick, modifier = modifier) { Text(label) }
    else OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
}

/**
 * The expression and its options, three a row. Once picked is set the options lock, the answer
 * turns green and a wrong pick red.
 */
@Composable
private fun QuestionPane(q: Question, picked: Int?, onPick: (Int) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Text(q.expr, modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp), fontSize = 40.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
    Spacer(Modifier.height(12.dp))
    // Options go three to a row. With four options, the second row holds one card, and because it
    // is that row's only weighted child it stretches across the full width.
    q.opts.chunked(3).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { opt ->
                val bg = when {
                    // Branch order matters: a correct pick matches opt == q.ans first and shows
                    // green, never red. Only a wrong pick reaches the red branch, and the other
                    // options turn grey.
                    picked == null -> MaterialTheme.colorScheme.surface
                    opt == q.ans -> Color(0xFFDCFCE7)
                    opt == picked -> Color(0xFFFEE2E2)
                    else -> Color(0xFFF3F4F6)
                }
                // clickable is enabled only while picked is null. Once the caller stores a pick,
                // taps on any card are ignored until picked resets.
                Card(modifier = Modifier.weight(1f).height(60.dp).clickable(picked == null) { onPick(opt) },
                    shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = bg)) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("$opt", fontSize = 24.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * Tells whether picked matches the answer and spells out the answer on a miss. For example,
 * picking 12 against 14 reads 错误，正确答案是 14.
 */
@Composable
private fun AnswerFeedback(q: Question, picked: Int) {
    val ok = picked == q.ans
    Text(if (ok) "正确！" else "错误，正确答案是 ${q.ans}", color = if (ok) Color(0xFF16A34A) else Color(0xFFDC2626),
        fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
}

/**
 * End-of-run summary. Its single button pops back to whatever screen opened the game.
 */
@Composable
private fun ResultPane(navController: NavController, title: String, detail: String) {
    Spacer(Modifier.height(24.dp))
    Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    Spacer(Modifier.height(8.dp))
    Text(detail, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(24.dp))
    Button(onClick = PopBackStackAction(navController), modifier = Modifier.fillMaxWidth().height(48.dp), content = MoreScreensButtonHome)
}

// ─── 训练模式 ─────────────────────────────────────
@Composable
fun TrainHomeScreen(navController: NavController, vm: QuizViewModel, settings: SettingsManager) {
    // ops is computed once, when the screen first composes, and is not refreshed while the screen
    // stays on screen.
    val ops = remember { vm.getTrainOpsVisible() }
    val op by vm.trainOp.collectAsState()
    val module by vm.trainModule.collectAsState()
    val order = vm.trainOrder.collectAsState()
    // The starting page is the current op's index. If op is not among the visible ops, indexOf
    // gives -1 and coerceAtLeast falls back to page 0.
    val pagerState = rememberPagerState(ops.indexOf(op).coerceAtLeast(0)) { ops.size }
    val scope = rememberCoroutineScope()
    // One page per op; the page shown selects the op, and each op keeps its own module.
    LaunchedEffect(pagerState) {
        // Keyed on pagerState, so this collector runs for the screen's lifetime. snapshotFlow
        // emits whenever the current page changes, swipes included.
        snapshotFlow(CurrentPageProvider(pagerState)).collect(TrainOpCollector(vm, ops.indexOf(0)))
    }
    // Remembered once and handed the order State itself rather than its current value.
    val pickModule = remember { PaneSelectionAction(vm, order) }
    PracticeColumn(navController, "训练模式") {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ops.forEachIndexed { i, o ->
                Choice(if (o == 0) "加法" else "乘法", pagerState.currentPage == i, Modifier.weight(1f)) {
                    // A tap only animates the pager. The op changes through the page collector
                    // above once the page does.
                    scope.launch { pagerState.animateScrollToPage(i) }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Module 2–9 drills n with 1..9; module 10 the doubles / squares 1..9.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth()) { page ->
            val sign = if (ops[page] == 0) "+" else "×"
            // Modules 2..10 form three rows: 2-4, 5-7 and 8-10. Module 10 is labelled n+n or n×n,
            // and the others m+n or m×n.
            Column {
                (2..10).chunked(3).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The highlight compares against the single module flow, so the same
                        // module button is highlighted on every op page.
                        row.forEach { m ->
                            Choice(if (m == 10) "n${sign}n" else "$m${sign}n", m == module, Modifier.weight(1f)) { pickModule(m) }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index is the order value (0 顺序, 1 倒序, 2 随机), and changing it keeps the current
            // module.
            listOf("顺序", "倒序", "随机").forEachIndexed { i, s ->
                Choice(s, order.value == i, Modifier.weight(1f)) { vm.setTrainSelection(module, i) }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Module and order are read at click time, and the run is started before navigating to
        // train_game.
        Button(onClick = { vm.startTraining(module, order.value); navController.navigate("train_game") },
            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(12.dp)
        ) { Text("开始训练", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
    }
}

@Composable
fun TrainGameScreen(navController: NavController, vm: QuizViewModel) {
    val state by vm.trainState.collectAsState()
    val q = state.currentQuestion
    PracticeColumn(navController, "训练模式") {
        if (q == null) {
            ResultPane(navController, "训练完成", "答对 ${state.correct}/${state.total} 题")
        } else {
            // Keyed on qIndex, the pick resets to null when the next question arrives. Without the
            // key, the old pick would keep the new question's options locked.
            var picked by remember(state.qIndex) { mutableStateOf<Int?>(null) }
            Text("第 ${state.qIndex + 1}/${state.total} 题", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            QuestionPane(q, picked) { picked = it }
            picked?.let { p ->
                AnswerFeedback(q, p)
                // The pick reaches the view model only here, when Next is pressed, not at the
                // moment of the tap.
                Button(onClick = { vm.nextTrainingQ(p) }, modifier = Modifier.fillMaxWidth(), content = MoreScreensButtonNext)
            }
        }
    }
}

// ─── 测试模式 ─────────────────────────────────────
@Composable
fun TestHomeScreen(navController: NavController, vm: QuizViewModel) {
    // keys is read once per visit from the smart content and decides which test buttons appear.
    val keys = remember { PracticeContent.testTypes(vm.getSmartContent()) }
    // This list fixes the button order, and the filter keeps only types whose key is in keys. For
    // example, keys {add, mul} gives 加法测试 then 乘法测试.
    val types = listOf(
        TestType("加法测试", "两数相加", "add", OpColors.Add), TestType("减法测试", "两数相减", "sub", OpColors.Sub),
        TestType("加减混合", "加减混合测验", "addsub", OpColors.AddSub), TestType("乘法测试", "九九乘法", "mul", OpColors.Mul),
        TestType("除法测试", "表内除法", "div", OpColors.Div), TestType("乘除混合", "乘除混合测验", "mixed", OpColors.MulDiv),
    ).filter { it.key in keys }
    PracticeColumn(navController, "测试模式") {
        types.forEach { t ->
            Button(onClick = { vm.startTest(t.key); navController.navigate("test_game") },
                modifier = Modifier.fillMaxWidth().height(64.dp), shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = t.color)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(t.name, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    Text(t.desc, fontSize = 11.sp, color = Color.White.copy(alpha = 0.8f))
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
fun TestGameScreen(navController: NavController, vm: QuizViewModel) {
    val state by vm.testState.collectAsState()
    // Handing in is held only in this local state, so it resets if the screen leaves composition.
    val forcedEnd = remember { mutableStateOf(false) }
    val q = state.currentQuestion
    PracticeColumn(navController, "测试模式") {
        // Handing in early ends the test where it stands; skipped questions count as wrong.
        if (q == null || state.finished || forcedEnd.value) {
            // The count shown is qIndex, the number of questions reached. For example, handing in
            // on the fifth question (qIndex 4) with 3 right shows 共 4 题 · 答对 3 题.
            ResultPane(navController, "测试结束", "共 ${state.qIndex} 题 · 答对 ${state.correct} 题")
        } else {
            Text("第 ${state.qIndex + 1}/${state.total} 题", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // No pick is passed, so the options never lock or show feedback. A tap goes straight
            // to nextTestQuestion.
            QuestionPane(q, null) { vm.nextTestQuestion(it) }
            TextButton(onClick = { vm.skipTestQuestion() }, content = MoreScreensTextButtonSkip)
            TextButton(onClick = ForcedEndAction(forcedEnd)) { Text("交卷") }
        }
    }
}

// ─── 错题回顾 ─────────────────────────────────────
@Composable
fun ReviewHomeScreen(navController: NavController, vm: QuizViewModel) {
    // Thresholds are error-rate fractions (0.1 = 10%), as the wrong-history query takes them.
    var threshold by remember { mutableFloatStateOf(0.1f) }
    // count starts at 0, so the start button stays disabled until the first lookup returns.
    var count by remember { mutableIntStateOf(0) }
    var top by remember { mutableStateOf(emptyList<Pair<String, Double>>()) }
    // Read as a Float, the same value the review_game route hands the game.
    LaunchedEffect(threshold) { count = vm.getReviewCount(threshold.toDouble()); top = vm.loadReviewTop(threshold.toDouble()) }
    PracticeColumn(navController, "错题回顾") {
        Text("错误率不低于", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rounding matters: 0.3f * 100 is 30.000002 as a Float, which roundToInt turns into
            // 30. Exact equality works for the highlight because threshold only ever holds these
            // same literals.
            listOf(0.1f, 0.3f, 0.5f).forEach { t -> Choice("${(t * 100).roundToInt()}%", threshold == t, Modifier.weight(1f)) { threshold = t } }
        }
        Spacer(Modifier.height(8.dp))
        Text("符合条件的错题：$count 道", fontWeight = FontWeight.Bold)
        // rate.toInt() truncates, so 66.7 shows as 66%.
        top.forEach { (expr, rate) ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(expr, modifier = Modifier.weight(1f))
                Text("错误率 ${rate.toInt()}%", color = MaterialTheme.colorScheme.error)
            }
        }
        Spacer(Modifier.height(16.dp))
        // The Float goes into the route through its toString, for example
        // review_game?threshold=0.3.
        Button(onClick = { navController.navigate("review_game?threshold=$threshold") }, enabled = count > 0,
            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(12.dp)
        ) { Text("开始复习", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
    }
}

@Composable
fun ReviewGameScreen(navController: NavController, vm: QuizViewModel, threshold: Double) {
    // questions and rates come from the view model. index and correct are local and restart at 0
    // whenever the screen is recreated.
    val questions by vm.reviewQuestions.collectAsState()
    val rates by vm.reviewRates.collectAsState()
    var index by remember { mutableIntStateOf(0) }
    var correct by remember { mutableIntStateOf(0) }
    LaunchedEffect(threshold) { vm.loadReviewQuestions(threshold) }
    // Leaving the screen clears the loaded questions in the view model.
    DisposableEffect(Unit) { onDispose { vm.clearReviewQuestions() } }
    // getOrNull turns an index past the end into null, which is how the run reaches its summary.
    val q = questions.getOrNull(index)
    PracticeColumn(navController, "错题回顾") {
        if (q == null) {
            // An empty list shows the no-questions text rather than a 0/0 summary.
            if (questions.isEmpty()) Text("暂无符合条件的错题", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else ResultPane(navController, "复习完成", "答对 $correct/${questions.size} 题")
        } else {
            var picked by remember(index) { mutableStateOf<Int?>(null) }
            // A rate missing from rates shows as 0%.
            Text("第 ${index + 1}/${questions.size} 题 · 错误率 ${rates[q.expr]?.toInt() ?: 0}%", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            QuestionPane(q, picked) {
                picked = it
                // The local count includes only first picks, since the pane locks after one pick.
                // Every pick is also recorded with its expression, answer and type.
                if (it == q.ans) correct++
                vm.recordReviewAnswer(q.expr, q.ans, q.type, it == q.ans)
            }
            picked?.let { p ->
                AnswerFeedback(q, p)
                // Moving past the last question makes q null and shows correct out of
                // questions.size.
                Button(onClick = { index++ }, modifier = Modifier.fillMaxWidth(), content = MoreScreensButtonNext)
            }
        }
    }
}

// ─── 智能闪卡 ─────────────────────────────────────
/** Moves the session on to segment [next], adding the minutes between the two segments. */
internal fun extendTo(segment: MutableIntState, remainSec: MutableIntState, askExtend: MutableState<Boolean>, next: Int) {
    // Only the difference is added, so extending at zero gives exactly the longer segment's total.
    // If segment 0 lasts 5 minutes and segment 1 lasts 10, extending from 0 to 1 adds (10 − 5) ×
    // 60 = 300 seconds.
    remainSec.intValue += (SmartSessionPlan.SEGMENTS_MIN[next] - SmartSessionPlan.SEGMENTS_MIN[segment.intValue]) * 60
    // Changing segment restarts the countdown effect that is keyed on it.
    segment.intValue = next
    askExtend.value = false
}

@Composable
fun SmartGameScreen(navController: NavController, vm: QuizViewModel) {
    val state by vm.smartState.collectAsState()
    // The run starts in segment 0, with that segment's full length in seconds.
    val segment = remember { mutableIntStateOf(0) }
    val remainSec = remember { mutableIntStateOf(SmartSessionPlan.SEGMENTS_MIN[0] * 60) }
    val askExtend = remember { mutableStateOf(false) }
    // startSmart runs once per entry to the screen, and the result of SmartGameDisposable runs its
    // disposer when the screen leaves.
    LaunchedEffect(Unit) { vm.startSmart() }
    DisposableEffect(Unit) { SmartGameDisposable(vm) }
    // Counts the segment down; at zero the player may extend to a longer segment or stop.
    LaunchedEffect(segment.intValue) {
        // The loop stops at exactly 0. A segment change cancels it and starts it again, keeping
        // the current remainSec.
        while (remainSec.intValue > 0) { delay(1000); remainSec.intValue -= 1 }
        askExtend.value = true
    }
    // After a wrong answer the correct one stays shown a while before Next unlocks.
    var released by remember(state.answering) { mutableStateOf(false) }
    // This effect restarts whenever answering flips, and each time released has already been reset
    // by the keyed remember above.
    LaunchedEffect(state.answering) { delay(SmartSessionPlan.WRONG_HOLD_SECONDS * 1000L); released = true }
    // picked is not keyed to a question. The takeIf calls below hide it whenever answering is
    // false, and the next tap overwrites it.
    var picked by remember { mutableStateOf<Int?>(null) }
    val q = state.question
    PracticeColumn(navController, "智能闪卡") {
        Text("剩余 ${fmtRemaining(remainSec.intValue.toDouble())} · 今日还可练 ${state.remainingToday} 题",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        if (q == null) {
            // No question: still loading, or today's pool is used up (message says why).
            Text(state.message ?: "加载中…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The back button appears only when there is a message. Plain loading offers no way
            // out besides the top back button.
            if (state.message != null) {
                Spacer(Modifier.height(16.dp))
                OutlinedButton(onClick = PopBackStackAction(navController), modifier = Modifier.fillMaxWidth(), content = MoreScreensOutlinedButtonHome)
            }
        } else {
            state.stateLabel?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp) }
            // Each tap both stores the pick locally and sends it to answerSmart.
            QuestionPane(q, picked.takeIf { state.answering }) { picked = it; vm.answerSmart(it) }
            picked?.takeIf { state.answering }?.let { p ->
                AnswerFeedback(q, p)
                // lastWasCorrect == true treats null as not correct, so only a known right answer
                // skips the hold.
                Button(onClick = { vm.nextSmart() }, enabled = state.lastWasCorrect == true || released,
                    modifier = Modifier.fillMaxWidth(), content = MoreScreensButtonNext)
            }
        }
    }
    if (askExtend.value) {
        AlertDialog(
            onDismissRequest = EmptySmartGameAction,
            title = { Text("时间到") },
            text = { Text("本次已练习 ${SmartSessionPlan.SEGMENTS_MIN[segment.intValue]} 分钟") },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // One button for each later segment. From segment 0 with a SEGMENT_COUNT of 3,
                    // the choices are segments 1 and 2; on the last segment, only 结束练习 is offered.
                    for (next in segment.intValue + 1 until SmartSessionPlan.SEGMENT_COUNT) {
                        TextButton(onClick = SmartExtendAction(next, segment, remainSec, askExtend)) {
                            with(SmartExtendButtonLabel(next)) { invoke() }
                        }
                    }
                    TextButton(onClick = PopBackStackAction(navController)) { Text("结束练习") }
                }
            }
        )
    }
}
