/*
 * Runs the practice screens inside the app's own nav host under Robolectric, with a fresh
 * QuizViewModel for each test and CloudStub behind the network calls. The tests read the view
 * model's state to learn the current question and its answer, so each tap can be right or wrong on
 * purpose, and then check what settings, the repository and the screen show. Delays are moved on
 * with the Compose main clock where Compose drives them and with the shadow looper where they run
 * on the main looper. Because the database is shared between tests, each test either clears local
 * rows after signing in or works under a profile of its own.
 */
package com.dorberix.practice

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.dorberix.CloudStubRule
import com.dorberix.QuizApplication
import com.dorberix.QuizViewModel
import com.dorberix.ui.MathQuizNavHostContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The practice screens in the app's own nav host, driven with its QuizViewModel, against the CloudStub. */
@RunWith(RobolectricTestRunner::class)
class PracticeScreensTest {
    private val compose = createComposeRule()
    private val app: QuizApplication = ApplicationProvider.getApplicationContext()
    private val settings get() = app.settings
    private val email = "kid@example.com"
    /**
     * Both are set by open, so open must run before either is used.
     */
    private lateinit var vm: QuizViewModel
    private lateinit var nav: NavHostController

    @get:Rule val cloud = CloudStubRule(compose)

    /** Registers with the mailed code and keeps the session as the login screen does; local rows start empty. */
    private fun signIn(vip: Boolean = false) {
        cloud.signIn(email, "pin-0123456789", vip)
        // Local rows are cleared after signing in, so counts start from zero.
        runBlocking { app.repository.clearAllLocalData() }
    }

    /** A profile of its own, so rows other tests left in the shared database don't count. */
    private fun freshProfile() { settings.currentProfileId = (System.nanoTime() % 1_000_000_000L).toInt() + 2 }

    private fun open(route: String? = null) {
        // A new view model on each open, so no state carries over between tests.
        vm = QuizViewModel(app)
        compose.setContent {
            nav = rememberNavController()
            // The four remembered states are passed as host inputs, and the returned composable is
            // called at once.
            MathQuizNavHostContent(nav, settings, vm, remember { mutableStateOf("") }, remember { mutableStateOf(true) },
                remember { mutableStateOf(false) }, remember { mutableStateOf(false) })()
        }
        // The optional route is opened after setContent has built the nav controller.
        route?.let { go(it) }
    }

    /**
     * runOnIdle waits until composition has assigned nav before navigating.
     */
    private fun go(route: String) = compose.runOnIdle { nav.navigate(route) }
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun see(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The first match is clicked, since the same text can appear in more than one node.
     */
    private fun click(text: String) { see(text); compose.onAllNodesWithText(text)[0].performClick() }
    /**
     * Options are found by their number as text, so a question or heading showing the same number
     * could be hit instead.
     */
    private fun tap(option: Int) = click("$option")

    @Test fun specialTabTrainingRoundRightAndWrong() {
        open("tab_special")
        click("训练模式")
        // Multiplication is op 1, and the module buttons are used only after the view model holds
        // it.
        click("乘法"); waitFor { vm.trainOp.value == 1 }
        click("3×n"); click("倒序"); click("开始训练")
        // Reverse order starts module 3 at 3×9.
        see("3×9")
        repeat(9) { i ->
            val q = vm.trainState.value.currentQuestion!!
            // Only the first answer is wrong, giving the 8/9 result below.
            tap(if (i == 0) q.opts.first { it != q.ans } else q.ans)
            see(if (i == 0) "错误，正确答案是 ${q.ans}" else "正确！")
            click("下一题")
        }
        see("答对 8/9 题")
        click("返回首页"); see("开始训练")
        // The chosen op, module and order are written back to settings, with reverse stored as
        // order 1.
        assertEquals(listOf(1, 3, 1), listOf(settings.trainOp, settings.trainModule, settings.trainOrder))
    }

    @Test fun testWithSkipFeedsReviewAndMastery() {
        freshProfile()
        open("tab_special")
        click("测试模式"); click("除法测试")
        // Destructuring takes the first two test questions: one answered wrongly, one skipped.
        val (q, skipped) = vm.testState.value.questions
        // The sleep is needed because a timing sample counts only when the answer comes after 0.6
        // s.
        see(q.expr); Thread.sleep(700) // answered in over 0.6 s: a timing sample the mastery counts
        tap(q.opts.first { it != q.ans })
        see(skipped.expr); click("跳过本题（计为答错）")
        // Neither the wrong nor the skipped question counts as correct, so 2 questions give 0.
        click("交卷"); see("共 2 题 · 答对 0 题")
        // a stored "/" expression is division, not subtraction
        runBlocking { app.repository.recordWrong(settings.currentProfileId.toLong(), "12/4", 3, "d") }
        go("review")
        // The two eligible items are the wrong answer and the inserted 12/4 row.
        see("符合条件的错题：2 道") // the skipped question was no error
        see("12/4")
        click("开始复习")
        waitFor { vm.reviewQuestions.value.size == 2 }
        val asked = vm.reviewQuestions.value.map { r -> see(r.expr); tap(r.ans); click("下一题"); r.expr }
        // The stored "12/4" is asked as "12÷4", so both review items are division.
        assertEquals(setOf(q.expr, "12÷4"), asked.toSet())
        see("答对 2/2 题")
        // Popping back to tab_smart shows the mastery overview.
        compose.runOnIdle { nav.popBackStack("tab_smart", false) }
        see("· 数据不足 1") // the mastery overview counts the timed answer
    }

    @Test fun smartPracticeRoundWithHoldAndExtension() {
        freshProfile()
        open()
        click("开始闪卡")
        waitFor { vm.smartState.value.question != null }
        // The remaining count is saved so the step after the first answer can be checked.
        val (q, left) = vm.smartState.value.run { question!! to remainingToday }
        tap(q.opts.first { it != q.ans }); see("错误，正确答案是 ${q.ans}")
        compose.onNodeWithText("下一题").assertIsNotEnabled() // the answer stays shown a while
        // Once 2 s of clock time pass, the next button turns enabled.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("下一题").assertIsEnabled().performClick()
        // One answered card lowers today's remaining count by one.
        waitFor { vm.smartState.value.remainingToday == left - 1 }
        tap(vm.smartState.value.question!!.ans); see("正确！")
        // 300 s moves past the 5-minute session, so the time-up prompt appears.
        compose.mainClock.advanceTimeBy(300_000)
        see("时间到"); click("延长至 8 分钟")
        // Extending to 8 minutes leaves 3:00, and the 10-minute choice is no longer offered.
        see("剩余 3:00 · 今日还可练 ${vm.smartState.value.remainingToday} 题")
        compose.onNodeWithText("延长至 10 分钟").assertDoesNotExist()
    }

    @Test fun challengeDayLevelResultRetryAndRecords() {
        signIn()
        open("tab_challenge")
        click("初始化今日闯关计时")
        // the home polls the day's status each second; one still on its way when the day began
        // must not keep the day "not started"
        waitFor { compose.mainClock.advanceTimeBy(1_000); vm.homeState.value.run { dayStarted && todayMinutes > 0 } }
        click("加减闯关"); waitFor { vm.gameState.value.isActive }
        // Answering all totalQ questions correctly clears level 1.
        repeat(vm.gameState.value.totalQ) { tap(vm.gameState.value.currentQuestion!!.ans) }
        // The level-pass banner holds for a while, and 1.6 s moves past it to level 2.
        see("第 1 关通过！"); compose.mainClock.advanceTimeBy(1_600)
        waitFor { vm.gameState.value.run { level == 2 && levelCompleted == 0 } }
        val q = vm.gameState.value.currentQuestion!!
        // One wrong answer on level 2 ends the run.
        tap(q.opts.first { it != q.ans }); see("错误，正确答案是 ${q.ans}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the session closes after a 2 s pause
        waitFor { !vm.gameState.value.isActive }
        compose.mainClock.advanceTimeBy(400)
        // Nine right answers on level 1 plus the wrong one give 9 of 10.
        see("闯关失败"); see("到达第 2 关 · 答对 9/10 题")
        click("返回闯关主页"); see("加减闯关") // back on the tab it was started from
        click("查看闯关历史"); see("闯关记录"); see("到达第 2 关 · 答对 9/10 题")
        go("tab_challenge"); click("乘除闯关"); waitFor { vm.gameState.value.isActive }
        val m = vm.gameState.value.currentQuestion!!
        // The mixed run is ended the same way, with one wrong answer followed by the 2 s pause.
        tap(m.opts.first { it != m.ans }); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { !vm.gameState.value.isActive }
        go("records") // each run is listed, and synced, under its own type
        // The full-width space prefix matches each game type's label in the records list, and each
        // must appear exactly once.
        waitFor { listOf("　加减闯关", "　乘除闯关").all { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().size == 1 } }
        // The synced rows for user 1 list the later mixed run first and the add-subtract run
        // second.
        assertEquals(listOf("mixed", "addsub"), runBlocking { app.repository.getSyncGameSessions(1L) }.map { it.getString("q_type") })
    }

    @Test fun rankConsentAsAdultThenAsMinor() {
        signIn()
        // The token is copied to the API client so the score is submitted as this user before the
        // board is opened.
        runBlocking { app.apiClient.authToken = settings.authToken; app.apiClient.submitChallengeRank(5, 3) }
        open("rank")
        click("我是成年人，同意参与排行")
        see("全国排名"); see("默认"); see("当前第 1 名"); see("9 分")
        // Leaving the board deletes the nickname and scores and asks for consent again.
        click("不再参与排行榜（关闭并删除我的昵称与成绩）"); see("查看排行榜前请确认")
        click("我是未成年人"); click("确认")
        // As a minor the board shows only a band, not a rank.
        see("为保护未成年人，这里只显示分段，不显示具体名次")
        see("继续练习后可查看分段") // leaving the board deleted the results
    }

    @Test fun learningReportForVip() {
        signIn(vip = true)
        // One wrong 7×8 answer for user 1 gives the report something to list.
        runBlocking { app.repository.recordWrong(1, "7×8", 56, "m") }
        open()
        // The data is synced before the report is opened, and the wait holds until the sync
        // reports success.
        vm.syncToCloud(); waitFor { vm.syncState.value is QuizViewModel.SyncState.Success }
        go("report")
        // The report shows today's practice, the wrong fact with its count, and one question with
        // too little data.
        see("今日练习"); see("7×8　错 1 次"); see("数据不足：1 题")
        assertTrue(vm.reportState.value is QuizViewModel.ReportState.Ready)
    }
}
