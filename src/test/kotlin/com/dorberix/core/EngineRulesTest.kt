/*
 * Checks the quiz engine's pure rules without any UI: level generation with its mix of question
 * types and its skipping of facts already used, the canonical fact keys, the injection of past
 * wrong answers into a level, training and test sets, the per-level time limit, and how
 * DailySessionResolver merges remote, local and previous day state. evalExpr recomputes a
 * question's value from its text, so checkWellFormed can hold each generated answer against it.
 * The resolver tests share a fixed noon timestamp and an all-false Remote, and each test builds
 * its own inputs.
 */
package com.dorberix.core

import com.dorberix.engine.DailySessionResolver
import com.dorberix.engine.DailySessionResolver.Local
import com.dorberix.engine.DailySessionResolver.Remote
import com.dorberix.engine.DailySessionResolver.State
import com.dorberix.engine.Question
import com.dorberix.engine.factOfQ
import com.dorberix.engine.genLevel
import com.dorberix.engine.genTestDiv
import com.dorberix.engine.genTestMixed
import com.dorberix.engine.genTestSub
import com.dorberix.engine.genTraining
import com.dorberix.engine.injectWrong
import com.dorberix.engine.lvLimit
import com.dorberix.engine.makeAdd
import com.dorberix.engine.makeDiv
import com.dorberix.engine.makeMul
import com.dorberix.engine.makeSub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/** Value of a question's expression, worked out from its text. */
internal fun evalExpr(expr: String): Int {
    // matchEntire needs the whole text to be digits, one of the four operator glyphs, then digits,
    // so a space or an ASCII minus makes the !! throw; "56÷8" splits into "56", "÷" and "8".
    val (a, op, b) = Regex("(\\d+)([×÷+−])(\\d+)").matchEntire(expr)!!.destructured
    val x = a.toInt(); val y = b.toInt()
    // Division also asserts a zero remainder, so a generated question whose division is inexact
    // fails the test; any operator other than the first three is taken as subtraction, so "15−7"
    // gives 8.
    return when (op) { "×" -> x * y; "÷" -> { assertEquals(0, x % y); x / y }; "+" -> x + y; else -> x - y }
}

class EngineRulesTest {
    /**
     * Only expr carries meaning here; type, answer and options are fillers for the factOfQ checks.
     */
    private fun q(expr: String) = Question("m", expr, 0, emptyList())

    /**
     * Each question must hold its true answer and exactly six distinct options that include it,
     * and expr is passed as the message so a failure names the question.
     */
    private fun checkWellFormed(qs: List<Question>) = qs.forEach {
        assertEquals(it.expr, evalExpr(it.expr), it.ans)
        assertEquals(it.expr, 6, it.opts.toSet().size)
        assertTrue(it.expr, it.ans in it.opts)
    }

    @Test fun levelsHaveTheirMixAndSkipUsedFacts() {
        // The generators draw at random, so each rule is checked over 30 draws rather than one.
        repeat(30) {
            val mixed = genLevel("mixed").first
            checkWellFormed(mixed)
            // Sorting the types makes the check independent of question order: a mixed level holds
            // 4 division and 5 multiplication items.
            assertEquals(listOf("d", "d", "d", "d", "m", "m", "m", "m", "m"), mixed.map { it.type }.sorted())
            // the division items use products that the multiplication items don't
            val mulProducts = mixed.filter { it.type == "m" }.map { it.ans }.toSet()
            // A division fact is its dividend alone, so this compares each dividend with the set
            // of multiplication answers.
            assertTrue(mixed.filter { it.type == "d" }.none { factOfQ(it)[0] in mulProducts })
            val addsub = genLevel("addsub").first
            checkWellFormed(addsub)
            assertEquals(listOf("a", "a", "a", "a", "a", "s", "s", "s", "s"), addsub.map { it.type }.sorted())
            // usedWrong lists facts injected in earlier levels; a subtraction level has 6
            // questions with differences from 2 to 9 and none of them is 12−5.
            val sub = genLevel("sub", usedWrong = listOf(listOf(12, 5))).first
            assertEquals(6, sub.size)
            assertTrue(sub.all { it.ans in 2..9 && factOfQ(it) != listOf(12, 5) })
            val add = genLevel("add", usedWrong = listOf(listOf(3, 4))).first
            assertTrue(add.none { factOfQ(it) == listOf(3, 4) })
            // Since division facts are keyed by the dividend, excluding [56] rules out every
            // question that starts with "56÷".
            val div = genLevel("div", usedWrong = listOf(listOf(56))).first
            checkWellFormed(div)
            assertTrue(div.none { it.expr.startsWith("56÷") })
        }
    }

    @Test fun factsAreCanonical() {
        // Multiplication and addition operands come back in ascending order and spaces are
        // ignored; subtraction keeps minuend then subtrahend and accepts either minus sign;
        // division keeps only the dividend; text that does not parse falls back to its hash code.
        assertEquals(listOf(7, 8), factOfQ(q("8×7")))
        assertEquals(factOfQ(q("7 × 8")), factOfQ(q("8×7")))
        assertEquals(listOf(3, 4), factOfQ(q("4+3")))
        assertEquals(listOf(56), factOfQ(q("56÷8")))
        assertEquals(listOf(15, 7), factOfQ(q("15−7")))
        assertEquals(listOf(15, 7), factOfQ(q("15-7")))
        assertEquals(listOf("?".hashCode()), factOfQ(q("?")))
    }

    @Test fun injectWrongPicksAnAllowedUnusedFact() {
        // The level is 2×2 through 2×7.
        val level = List(6) { makeMul(2, it + 2) }
        // Each entry is expression, answer and type code.
        val hist = listOf(
            Triple("7+8", 15, "a"),      // op not in a mul level
            Triple("1×9", 9, "m"),       // a factor of 1 is never injected
            Triple("2×4", 8, "m"),       // already in the level
            Triple("6×9", 54, "m"),      // used in an earlier level
            Triple("9×7", 63, "m"),
        )
        repeat(20) {
            // With [6, 9] passed as already used, 9×7 is the only allowed candidate, and its key
            // comes back sorted as [7, 9]; the 20 repeats cover any random choice.
            val (qs, used) = injectWrong(level, listOf(listOf(6, 9)), hist, "mul")
            // The second value holds only the facts injected by this call, not those passed in.
            assertEquals(listOf(listOf(7, 9)), used)
            assertEquals(1, qs.count { factOfQ(it) == listOf(7, 9) })
            // The level keeps its size, so the injected question takes the place of one already
            // there.
            assertEquals(6, qs.size)
        }
        // Without the 9×7 entry no history item qualifies, so nothing is injected.
        assertEquals(emptyList<List<Int>>(), injectWrong(level, emptyList(), hist.take(3), "mul").second)
        // The division history entry is keyed [56], and the rebuilt question keeps its divisor 8
        // and answer 7.
        val (div, dUsed) = injectWrong(List(6) { makeDiv(2, it + 2) }, emptyList(), listOf(Triple("56÷8", 7, "d")), "div")
        assertEquals(listOf(listOf(56)), dUsed)
        assertTrue(div.any { it.expr == "56÷8" && it.ans == 7 })
        // a subtraction whose difference leaves 2..9 is not rebuilt
        val (sub, sUsed) = injectWrong(listOf(makeAdd(2, 3), makeSub(10, 5)), emptyList(),
            listOf(Triple("19−9", 10, "s"), Triple("15−7", 8, "s")), "addsub")
        // The injected subtraction keeps its operand order as [15, 7].
        assertEquals(listOf(listOf(15, 7)), sUsed)
        assertTrue(sub.any { it.expr == "15−7" && it.ans == 8 })
    }

    @Test fun trainingAndTestSets() {
        // Module 4 forward gives 4×1 to 4×9; module 10 in reverse with addition gives doubles from
        // 9+9 down to 1+1; module 11 gives no questions.
        assertEquals((1..9).map { "4×$it" }, genTraining(4, "forward").map { it.expr })
        assertEquals((9 downTo 1).map { "$it+$it" }, genTraining(10, "reverse", "add").map { it.expr })
        assertTrue(genTraining(11, "forward").isEmpty())
        val sub = genTestSub(); val div = genTestDiv()
        checkWellFormed(sub + div)
        // Each test set holds 64 distinct expressions, and the mixed set is their 128 combined.
        assertEquals(64, sub.map { it.expr }.toSet().size)
        assertEquals(64, div.map { it.expr }.toSet().size)
        assertEquals(128, genTestMixed().size)
        // The limit falls from 5.0 at level 1 to 0.5 at level 10, compared with zero tolerance.
        assertEquals(5.0, lvLimit(1), 0.0)
        assertEquals(0.5, lvLimit(10), 0.0)
    }

    // ── DailySessionResolver ──
    private val noon = Calendar.getInstance().apply { set(2024, 5, 15, 12, 0, 0) }.timeInMillis
    /**
     * First flag false with every other field zero or false: the remote read that failed.
     */
    private val fail = Remote(false, false, false, 0.0, 0, false)

    @Test fun resolverBranches() {
        val r = DailySessionResolver
        // remote read succeeded: taken as is, counts merged upward
        val remote = r.resolve(Remote(true, true, false, 120.0, 20, false, 3, 4),
            Local(0, 15, false, false, 5, 2), noon, null)
        // The remote values are taken as they are, while each count is the larger of remote and
        // local: 5 against 3, and 4 against 2.
        assertEquals(State(true, false, 120.0, 5, 4, 20, false), remote)
        // remote failed, unlimited VIP: started, never expired
        val vip = r.resolve(fail, Local(0, 15, true, true, 1, 1), noon, null)
        // The remaining time is Double.MAX_VALUE, so an unlimited VIP never runs out.
        assertTrue(vip.unlimited && vip.canStart && vip.remaining == Double.MAX_VALUE)
        // unlimited flag without VIP is not trusted
        assertFalse(r.resolve(fail, Local(0, 15, true, false), noon, null).unlimited)
        // local: started 600 s ago with 15 minutes
        val local = r.resolve(fail, Local(noon - 600_000, 15, false, false), noon, null)
        // 600 s of a 900 s allowance have gone, leaving 300.0, with the local minutes of 15.
        assertEquals(State(true, false, 300.0, 0, 0, 15, false), local)
        // 1,000,000 ms is 1,000 s, past the 900 s allowance, so remaining is clamped to 0 and the
        // day cannot start.
        val over = r.resolve(fail, Local(noon - 1_000_000, 15, false, false), noon, null)
        assertTrue(over.expired && over.remaining == 0.0 && !over.canStart)
        // yesterday's start is not today's
        val old = r.resolve(fail, Local(noon - 86_400_000, 15, false, false), noon, null)
        // A start exactly 24 hours earlier falls on another calendar day, so the day counts as not
        // started with the full 900 s.
        assertEquals(State(false, false, 900.0, 0, 0, 15, false), old)
    }

    @Test fun resolverKeepsOrDropsPrev() {
        val r = DailySessionResolver
        val prev = State(true, false, 500.0, 2, 3, 15, false)
        // a failed read that would flip a started day back: prev kept, counts raised
        val kept = r.resolve(fail, Local(0, 15, false, false, 4, 1), noon, prev, noon - 60_000)
        assertEquals(prev.copy(todayCount = 4), kept)
        // the same prev from yesterday is dropped
        val dropped = r.resolve(fail, Local(0, 15, false, false, 4, 1), noon, prev, noon - 86_400_000)
        assertFalse(dropped.dayStarted)
        // prev agreeing with the local day start: the recomputed state wins
        val agreed = r.resolve(fail, Local(noon - 60_000, 15, false, false), noon,
            prev.copy(dayStarted = true), noon)
        // The start 60 s ago gives 900 − 60 = 840 s, not prev's 500.
        assertEquals(840.0, agreed.remaining, 0.001)
        // a successful read is taken as it is, even against a started prev
        val fresh = r.resolve(Remote(true, false, false, 900.0, 15, false), Local(0, 15, false, false), noon, prev, noon)
        // The successful read says the day has not started, and that overrides the started prev.
        assertFalse(fresh.dayStarted)
    }
}
