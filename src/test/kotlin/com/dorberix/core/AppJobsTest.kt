/*
 * Drives the app's local jobs end to end under Robolectric. These are the challenge game with
 * injected wrong facts, table training, the ability test, review of stored wrong answers,
 * daily-capped smart practice, the mastery report, wrong-answer history, and the app and quiz
 * timers. Every test works through QuizApplication's repository and settings and a QuizViewModel
 * built on them. db wraps database calls in runBlocking, and until also advances the main looper's
 * clock. Because the Room database outlives a single test, setUp gives each test its own profile
 * id.
 */
package com.dorberix.core

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorberix.QuizApplication
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.data.AppDatabase
import com.dorberix.data.QuizRepository
import com.dorberix.data.SmartQuestionDaily
import com.dorberix.engine.SmartQuestionGenerator
import com.dorberix.engine.factOfQ
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

/** The app's jobs through QuizApplication, its repository and settings, and QuizViewModel. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private lateinit var app: QuizApplication
    private lateinit var repo: QuizRepository
    private lateinit var s: SettingsManager
    private var pid = 0L

    @Before fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        repo = app.repository
        s = app.settings
        // The database singleton outlives one test, so each test takes its own profile.
        s.currentProfileId = (System.nanoTime() % 1_000_000_000L).toInt() + 2
        pid = s.currentProfileId.toLong()
        s.cloudUrl = "http://127.0.0.1:1" // nothing outside this machine
    }

    /** Runs the main looper (and its clock) until [cond] holds, for at most about 5 s. */
    private fun until(what: String, cond: () -> Boolean) {
        var n = 0
        while (!cond()) {
            // until allows at most 500 rounds, each advancing the looper clock by 100 ms and
            // sleeping 10 ms: 50 s of looper time, or about 5 s of real time.
            assertTrue("timed out: $what", n++ < 500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun <T> db(block: suspend () -> T): T = runBlocking { block() }
    /**
     * msOf reads the ms field of each object in a JSON array, the form in which the repository
     * returns answer times.
     */
    private fun msOf(json: String) = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("ms") } }

    @Test fun challengeInjectsStoredWrongAndRecordsTheSession() {
        // 7×8 is the only stored wrong fact, so it is the only one a level can inject.
        db {
            repo.recordWrong(pid, "7×8", 56, "m")
            for (b in 3..6) repo.recordCorrect(pid, "2×$b", 2 * b, "m")
        }
        val vm = QuizViewModel(app)
        var l1 = vm.gameState.value
        // A level that draws 7×8 by itself injects nothing: the game is started again.
        for (i in 1..10) {
            vm.startQuizGame("mul")
            // Waiting for a new session id confirms the restart; at most 10 attempts are made to
            // get a level that injects 7×8.
            until("level 1") { vm.gameState.value.sid != l1.sid }
            l1 = vm.gameState.value
            if (l1.usedWrong.isNotEmpty()) break
        }
        assertEquals(listOf(listOf(7, 8)), l1.usedWrong)
        assertEquals(1, l1.questions.count { factOfQ(it) == listOf(7, 8) })
        // Level 1 has 6 questions, exactly one of them 7×8, and all are answered correctly.
        assertEquals(6, l1.totalQ)
        repeat(6) { vm.answerQuestion(vm.gameState.value.currentQuestion!!.ans) }
        until("level 2") { vm.gameState.value.level == 2 }
        val l2 = vm.gameState.value
        assertEquals(1, l2.levelCompleted)
        assertEquals(4.5, l2.limit, 0.0)
        // 7×8 is used up and no other fact was ever answered wrong: nothing to inject
        assertTrue(l2.questions.none { factOfQ(it) == listOf(7, 8) })
        assertEquals(emptyList<List<Int>>(), l2.usedWrong)
        vm.nextQuestion()
        vm.answerQuestion(vm.gameState.value.currentQuestion!!.ans)
        // -1 matches no answer here, so this question is recorded wrong, and its expression must
        // be the first stored wrong question.
        val missed = vm.gameState.value.currentQuestion!!
        vm.answerQuestion(-1)
        assertTrue(vm.gameState.value.isActive) // the session closes after a 2 s pause
        until("finished") { !vm.gameState.value.isActive }
        val all = db { repo.getRecentSessions(pid) }
        // Sessions restarted by the loop above are left abandoned; only the last one is finished.
        assertTrue(all.all { it.id == l1.sid || it.status == "abandoned" })
        val sess = all.single { it.id == l1.sid }
        assertEquals("finished", sess.status)
        assertEquals(2, sess.levelReached)
        // 6 answers in level 1 plus 2 in level 2 give 8 questions, 7 of them correct.
        assertEquals(8, sess.totalQuestions)
        assertEquals(7, sess.correctCount)
        assertEquals(missed.expr, JSONArray(sess.wrongQuestions).getJSONObject(0).getString("expr"))
        until("records") { vm.records.value.any { it.id == sess.id && it.status == "finished" } }
        // The wrong answer is written in the background, so the test waits for it.
        until("wrong kept") { db { repo.getTopWrong(pid) }.any { it.expr == missed.expr && it.wrongCount == 1 } }
    }

    @Test fun trainingRunsItsTable() {
        val vm = QuizViewModel(app)
        vm.startTraining(3, 0) // addition is the default op
        // Training 3 with addition produces 3+1 through 3+9, in order.
        assertEquals((1..9).map { "3+$it" }, vm.trainState.value.questions.map { it.expr })
        // Only the fifth answer (i == 4) is off by one, which leaves 8 correct out of 9.
        repeat(9) { i -> val q = vm.trainState.value.currentQuestion!!; vm.nextTrainingQ(if (i == 4) q.ans + 1 else q.ans) }
        with(vm.trainState.value) { assertTrue(finished); assertEquals(8, correct); assertNull(currentQuestion) }
        vm.setTrainOp(1)
        vm.startTraining(10, 1)
        // With the op set to 1, training 10 in mode 1 lists 9×9 down to 1×1.
        assertEquals((9 downTo 1).map { "$it×$it" }, vm.trainState.value.questions.map { it.expr })
    }

    @Test fun abilityTestRecordsAnswersAndSkips() {
        val vm = QuizViewModel(app)
        vm.startTest("sub")
        val qs = vm.testState.value.questions
        // The subtraction test holds 64 questions, all of type s.
        assertEquals(64, qs.size)
        assertTrue(qs.all { it.type == "s" })
        vm.nextTestQuestion(qs[0].ans)
        vm.skipTestQuestion()
        vm.nextTestQuestion(qs[2].ans + 1)
        // A skip advances qIndex but is not counted as correct; all three items are still recorded
        // as attempts.
        with(vm.testState.value) { assertEquals(3, qIndex); assertEquals(1, correct); assertFalse(finished) }
        until("recorded") { db { repo.getWrongAboveRate(pid, 0.0) }.size == 3 }
        val rows = db { repo.getWrongAboveRate(pid, 0.0) }.associate { it.expr to (it.wrongCount to it.totalCount) }
        // The right answer and the skip add no wrong count; the off-by-one answer counts 1 wrong
        // out of 1.
        assertEquals(mapOf(qs[0].expr to (0 to 1), qs[1].expr to (0 to 1), qs[2].expr to (1 to 1)), rows)
        // a type outside the chosen content falls back to what is allowed
        s.setSmartContent(false, true)
        vm.startTest("add")
        // With only multiplication and division allowed, an addition test falls back to those
        // types and holds 128 questions.
        assertEquals(128, vm.testState.value.total)
        assertTrue(vm.testState.value.questions.all { it.type == "m" || it.type == "d" })
    }

    @Test fun reviewRebuildsStoredWrongAnswers() {
        db {
            repo.recordWrong(pid, "7×8", 56, "m")
            repo.recordWrong(pid, "56÷8", 7, "d")
            repo.recordWrong(pid, "15−7", 8, "s")
            repo.recordWrong(pid, "4+5", 9, "a"); repo.recordCorrect(pid, "4+5", 9, "a")
            repo.recordWrong(pid, "6×6", 36, "m"); repeat(2) { repo.recordCorrect(pid, "6×6", 36, "m") }
            repo.recordWrong(pid, "1×7", 7, "m") // outside the tables: not rebuilt
        }
        val vm = QuizViewModel(app)
        // A rate of 0.5 keeps facts missed at least half the time: 4+5 (1 of 2) stays, while 6×6
        // (1 of 3) drops out.
        vm.loadReviewQuestions(0.5)
        until("review") { vm.reviewQuestions.value.isNotEmpty() }
        val qs = vm.reviewQuestions.value
        assertEquals(4, qs.size)
        assertEquals(setOf(listOf(7, 8), listOf(56), listOf(15, 7), listOf(4, 5)), qs.map { factOfQ(it) }.toSet())
        // Each rebuilt question's answer equals its expression's value as computed by evalExpr.
        qs.forEach { assertEquals(evalExpr(it.expr), it.ans) }
        // reviewRates holds each fact's wrong percentage: 4+5 is 50, and 56÷8, never answered
        // right, is 100.
        assertEquals(50.0, vm.reviewRates.value.getValue("4+5"), 0.0)
        assertEquals(100.0, vm.reviewRates.value.getValue("56÷8"), 0.0)
        s.setSmartContent(false, true)
        vm.loadReviewQuestions(0.5)
        // With multiplication and division only, just 7×8 and 56÷8 remain.
        until("filtered") { vm.reviewQuestions.value.size == 2 }
        assertTrue(vm.reviewQuestions.value.all { it.type == "m" || it.type == "d" })
    }

    @Test fun smartPracticePicksUnderTheDailyCap() {
        s.setSmartContent(false, true) // multiplication only: the mixed pool
        val vm = QuizViewModel(app)
        vm.startSmart()
        until("pick") { vm.smartState.value.question != null }
        val first = vm.smartState.value
        // A fresh profile starts as novice, with one question served, a daily cap of 2 per
        // expression and a pool of 128 expressions.
        assertEquals(listOf("novice", 1, 2, 128), listOf(first.state, first.servedToday, first.dailyCap, first.poolSize))
        val q = first.question!!
        vm.answerSmart(q.ans)
        vm.answerSmart(q.ans + 1) // ignored while the result shows
        assertEquals(true, vm.smartState.value.lastWasCorrect)
        // every expression at the cap but one, which was served once
        val day = repo.smartToday()
        val dao = AppDatabase.getInstance(app).smartQuestionDao()
        val pool = SmartQuestionGenerator.poolExprs("mixed")
        val last = pool.first { it != q.expr }
        // Writing the daily counts directly leaves only last under the cap of 2, so the next pick
        // has to be last.
        db { pool.forEach { dao.upsert(SmartQuestionDaily(pid, day, it, if (it == last) 1 else 2)) } }
        vm.nextSmart()
        assertNull(vm.smartState.value.lastWasCorrect)
        until("last pick") { vm.smartState.value.question?.expr == last }
        // Serving last brings it to 2, so nothing remains for it today.
        assertEquals(2 to 0, vm.smartState.value.let { it.servedToday to it.remainingToday })
        vm.nextSmart()
        // With every expression at the cap, the picker reports exhausted and shows its fixed
        // message.
        until("exhausted") { vm.smartState.value.exhausted }
        assertNull(vm.smartState.value.question)
        assertEquals(SmartQuestionGenerator.EXHAUSTED_MESSAGE, vm.smartState.value.message)
    }

    @Test fun masteryReportFromStoredAnswers() {
        db {
            // 2×3 gets three right answers and 2×4 two wrong then one right, all at 1000 ms; 56÷8
            // gets three right answers at 5000 ms.
            repeat(3) { repo.recordCorrect(pid, "2×3", 6, "m", 1000) }
            repeat(2) { repo.recordWrong(pid, "2×4", 8, "m", 1000) }
            repo.recordCorrect(pid, "2×4", 8, "m", 1000)
            repeat(3) { repo.recordCorrect(pid, "56÷8", 7, "d", 5000) }
        }
        s.ageGroup = "grade1"
        val vm = QuizViewModel(app)
        vm.loadMastery()
        until("report") { vm.masteryState.value != null }
        val rep = vm.masteryState.value!!
        assertEquals("grade1", rep.ageGroup)
        val two = rep.mul.getValue(2)
        val st = two.questions.associate { it.expr to it.mastery.state }
        // 2×3 is master and 2×4 rusty after its misses, while 2×5, never answered, stays novice.
        assertEquals(listOf("master", "rusty", "novice"), listOf(st["2×3"], st["2×4"], st["2×5"]))
        assertEquals(1, two.masterCount)
        assertEquals("novice", two.overallState)
        assertEquals(6.0 / 8, two.overallPct, 1e-9)
        // 56÷8, always right but at 5000 ms, is fluent rather than master.
        assertEquals("fluent", rep.div.getValue(8).questions.single { it.expr == "56÷8" }.mastery.state)
    }

    @Test fun wrongHistoryCounting() {
        db {
            // The spellings 3 x 4, 3*4 and 3×4 are stored as one fact. A time of 200,000 ms is
            // kept as 120,000 and -5 as 0, so times are held to 0..120,000.
            repo.recordWrong(pid, "3 x 4", 12, "m", 200_000)
            repo.recordWrong(pid, "3*4", 12, "m", -5)
            repo.recordCorrect(pid, "3×4", 12, "m", 1500)
            repo.recordSkipped(pid, "3×4", 12, "m")
            repo.recordSkipped(pid, "5×6", 30, "m")
            repeat(16) { repo.recordCorrect(pid, "2+2", 4, "a", 1000L + it) }
        }
        val rows = db { repo.getWrongAboveRate(pid, 0.0) }.associateBy { it.expr }
        // With a threshold of 0.0, the skipped-only 5×6 and the never-wrong 2+2 still appear.
        assertEquals(setOf("3×4", "5×6", "2+2"), rows.keys)
        // The fact has 2 wrong out of 4 attempts (two wrong, one right, one skip), and the skip
        // adds no time.
        with(rows.getValue("3×4")) { assertEquals(2 to 4, wrongCount to totalCount); assertEquals(listOf(120_000L, 0L, 1500L), msOf(msJson)) }
        with(rows.getValue("5×6")) { assertEquals(0 to 1, wrongCount to totalCount) }
        // Only the last 15 of the 16 times are kept, so 1000 drops out.
        assertEquals((1001L..1015L).toList(), msOf(rows.getValue("2+2").msJson))
        // At 0.5 only 3×4 (2 of 4) qualifies, and the count agrees with the list.
        assertEquals(listOf("3×4"), db { repo.getWrongAboveRate(pid, 0.5) }.map { it.expr })
        assertEquals(1, db { repo.countWrongAboveRate(pid, 0.5) })
    }

    @Test fun appAndQuizTimers() {
        // Local noon now, so the minutes moved back below stay on today.
        val tz = TimeZone.getDefault()
        // off is the hour shift that makes local time noon: at a UTC hour of 20 it is -8, and the
        // zone becomes GMT-8.
        val off = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (if (off >= 0) "+" else "-") + abs(off)))
        try {
            val now = System.currentTimeMillis()
            s.startAppTimer()
            assertEquals(0L, s.appUsedSeconds)
            s.appUsedSeconds = 100
            s.appLastResumeMs = now - 5_000
            s.stopAppTimer()
            assertEquals(105L to 0L, s.appUsedSeconds to s.appLastResumeMs)
            // The 30-minute app allowance minus the 105 s used leaves 1695 s.
            assertEquals(30 * 60.0 - 105, s.appRemaining(), 0.0)
            s.appUsedSeconds = 30 * 60L
            assertTrue(s.isAppExpired)
            // Use dated yesterday no longer counts against today.
            s.appUsedDate = now - 86_400_000 // yesterday's use
            assertFalse(s.isAppExpired)
            s.startAppTimer()
            assertEquals(0L, s.appUsedSeconds)

            s.dayStart = now - 11 * 60_000 // 10 minutes used up
            assertTrue(s.isQuizExpired)
            s.updateQuizMinutes(15) // the 5 added minutes remain
            assertFalse(s.isQuizExpired)
            assertEquals(300.0, s.quizRemaining(), 2.0)
            s.updateQuizMinutes(12) // lowering keeps the day's base
            assertEquals(15, s.quizBaseMinutes)
            assertEquals(120.0, s.quizRemaining(), 2.0)
            s.dayStart = now - 86_400_000
            assertFalse(s.isQuizExpired)
            // A day start from yesterday gives the full 12 minutes again, 720 s.
            assertEquals(720.0, s.quizRemaining(), 0.0)
        } finally {
            // The default zone is restored so later tests in the same JVM are not shifted.
            TimeZone.setDefault(tz)
        }
    }
}
