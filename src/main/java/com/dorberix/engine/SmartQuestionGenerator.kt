/*
 * Picks one arithmetic question per call for adaptive practice. pick gets a shuffled pool for the
 * question type and reduces it to unique expressions. It drops those already served
 * SMART_DAILY_CAP times today, weights the rest by mastery state and draws one. The object holds
 * no mutable state: today's served counts and the history rows come in as maps, and pick only
 * reports the new count in servedToday without changing servedMap. All randomness comes from the
 * passed Random, so a seeded rng repeats both the shuffle and the draw.
 */
package com.dorberix.engine

import com.dorberix.data.WrongHistory
import kotlin.random.Random

/**
 * 智能练习题目来源。
 *
 * 出题流程：
 * 1. 按 qType（mul / div / add / sub / mixed / addsub）从对应题型函数取式子池，未知题型按 mixed 处理；
 * 2. 按 expr 去重；
 * 3. 过滤"今日已出 ≥ [SMART_DAILY_CAP] 次"的式子；
 * 4. 对剩余式子调用 classifyQuestion 判定状态，按下方权重表抽题；
 * 5. 返回抽样结果及今日统计。
 *
 * 权重表（不完全剔除已掌握）：
 *   master=1.0 / fluent=1.5 / average=2.5 / rusty=5.0 / novice=8.0
 */
object SmartQuestionGenerator {

    /** 每式每天上限。 */
    const val SMART_DAILY_CAP: Int = 2

    /** 权重表（按掌握状态）。 */
    val STATE_WEIGHT: Map<String, Double> = linkedMapOf(
        "master" to 1.0,
        "fluent" to 1.5,
        "average" to 2.5,
        "rusty" to 5.0,
        "novice" to 8.0,
    )

    /**
     * 兜底权重（STATE_WEIGHT 中查不到状态时的默认值）。与 novice 相同，
     * 即未知状态按最高采样概率处理。
     */
    const val WEIGHT_FALLBACK = 8.0

    /** 默认题型 */
    const val DEFAULT_Q_TYPE: String = "mixed"

    /** 全部完成后的提示文案 */
    const val EXHAUSTED_MESSAGE = "该题型今天的智能练习已完成，明天再来"

    /**
     * Maps a question type to a generator name that genSmartPool switches on; a type missing here,
     * such as "foo", ends up calling genTestMixed.
     */
    private val POOL_FUNC_NAMES: Map<String, String> = mapOf(
        "mul" to "genTestMul",
        "div" to "genTestDiv",
        "add" to "genTestAdd",
        "sub" to "genTestSub",
        "mixed" to "genTestMixed",
        "addsub" to "genTestAddSub",
    )

    // ============== 池生成 ==============

    /**
     * 取指定题型的完整试卷池；传入 [rng] 时先按 expr 排序再洗牌，结果只由 rng 决定。
     */
    fun genSmartPool(qType: String, rng: Random? = null): List<Question> {
        val fn = POOL_FUNC_NAMES[qType] ?: "genTestMixed"
        val pool = when (fn) {
            "genTestMul" -> genTestMul()
            "genTestDiv" -> genTestDiv()
            "genTestAdd" -> genTestAdd()
            "genTestSub" -> genTestSub()
            "genTestAddSub" -> genTestAddSub()
            else -> genTestMixed()
        }
        // Without rng the generator's own order is returned unchanged.
        if (rng != null) {
            // 先按 expr 排序去掉原始顺序的影响，再手写 Fisher-Yates 洗牌
            val arr = pool.sortedBy { it.expr }.toMutableList()
            for (i in arr.size - 1 downTo 1) {
                // j ranges over 0..i inclusive, which gives every permutation the same chance.
                val j = rng.nextInt(i + 1)
                val tmp = arr[i]; arr[i] = arr[j]; arr[j] = tmp
            }
            return arr
        }
        return pool
    }

    /** 池 → 去重后的算式列表（按 expr 唯一） */
    fun poolExprs(qType: String, rng: Random? = null): List<String> =
        dedupExprs(genSmartPool(qType, rng))

    /**
     * Keeps the first occurrence of each expression in pool order, so a shuffled pool yields a
     * shuffled list; empty expressions are dropped.
     */
    private fun dedupExprs(pool: List<Question>): List<String> {
        val seen = HashSet<String>()
        val out = ArrayList<String>(pool.size)
        for (q in pool) {
            val e = q.expr
            if (e.isNotEmpty() && seen.add(e)) out.add(e)
        }
        return out
    }

    // ============== 候选构建（过滤今日已完成 ≥2 + 状态分类 + 权重）==============

    /** 候选题结构（expr、状态、权重） */
    data class Candidate(val expr: String, val state: String, val weight: Double)

    /**
     * 把池里的所有式子 → 候选列表（过滤今日已完成 ≥ [SMART_DAILY_CAP]，按掌握状态算权重）。
     *
     * [servedMap]：expr → 今日已出次数；
     * [historyByExpr]：expr → WrongHistory 行（无记录 = novice）。
     * 无记录按 novice 计算（权重最高）。
     */
    fun buildCandidates(
        exprs: List<String>,
        servedMap: Map<String, Int>,
        historyByExpr: Map<String, WrongHistory>,
        ageGroup: String,
    ): List<Candidate> {
        val out = ArrayList<Candidate>(exprs.size)
        for (expr in exprs) {
            // With a cap of 2, an expression served twice today is skipped, while one served once
            // stays a candidate.
            if ((servedMap[expr] ?: 0) >= SMART_DAILY_CAP) continue  // 当日已完成，跳过
            val row = historyByExpr[expr]
            val state = if (row == null) {
                // 无记录按 novice 计算
                "novice"
            } else {
                // Only the state of the diagnosis is used here; the reaction-time samples are
                // parsed from the row's msJson.
                classifyQuestion(
                    row.wrongCount,
                    row.totalCount,
                    msSamples(row.msJson),
                    ageGroup,
                ).state
            }
            // 状态不在权重表中时用 WEIGHT_FALLBACK
            val w = STATE_WEIGHT[state] ?: WEIGHT_FALLBACK
            out.add(Candidate(expr, state, w))
        }
        return out
    }

    // ============== 抽题（纯加权抽样，可注入固定均匀值）==============

    /**
     * 给定权重列表与一个 [0, sumW) 的均匀随机值 u → 返回被选索引。
     * 空集 → -1；总权重 ≤ 0 → 0。
     */
    fun weightedPickIndex(weights: List<Double>, u: Double): Int {
        if (weights.isEmpty()) return -1
        var sumW = 0.0
        for (w in weights) sumW += w
        // A zero or negative total cannot be split by u, so the first index stands in.
        if (sumW <= 0.0) return 0  // 退化：总权重 ≤ 0 → 取第一个
        var acc = 0.0
        // Walks the running sum until u falls below it. For weights [1.0, 5.0, 8.0] (sum 14),
        // u=0.5 gives 0, u=3 gives 1 (acc 6) and u=10 gives 2 (acc 14).
        for ((i, w) in weights.withIndex()) {
            acc += w
            if (u < acc) return i
        }
        // Catches u at or just above the sum through rounding in the accumulation.
        return weights.size - 1  // 浮点累加边界兜底
    }

    /**
     * 加权抽样：传入候选 + 权重列表 + 均匀随机值（0..sumWeight 区间）。
     * 空集 → null。
     */
    fun <T> weightedPick(cands: List<T>, weights: List<Double>, u: Double): T? {
        if (cands.isEmpty()) return null
        val idx = weightedPickIndex(weights, u)
        return if (idx >= 0) cands[idx] else null
    }

    /** 加权抽样（用 Random；内部用 nextDouble 走 u 版）。 */
    fun <T> weightedPick(cands: List<T>, weights: List<Double>, rng: Random): T? {
        if (cands.isEmpty()) return null
        var sumW = 0.0
        for (w in weights) sumW += w
        // nextDouble is in [0, 1), so u lies in [0, sumW) as the u-based overload expects.
        val u = if (sumW <= 0.0) 0.0 else rng.nextDouble() * sumW
        return weightedPick(cands, weights, u)
    }

    // ============== 对外入口：抽一道 ==============

    /** 单次抽题结果。 */
    data class PickResult(
        val question: Question?,
        val state: String?,
        val weight: Double,
        val ageGroup: String,
        val servedToday: Int,      // 该式今日累计已出次数
        val dailyCap: Int,         // = SMART_DAILY_CAP
        val remainingToday: Int,   // 该题型今天剩余可出（总计）
        val poolSize: Int,
        val exhausted: Boolean,    // 全部完成（所有式都 ≥ cap） => true
        val message: String? = null,  // UI 用的提示；exhausted=true 时为 EXHAUSTED_MESSAGE
    ) {
        /** 状态的显示文字（查 LEVEL_LABEL，查不到用原值）。null = exhausted。 */
        val stateLabel: String? get() = state?.let { LEVEL_LABEL[it] ?: it }
    }

    /**
     * 智能练习抽一道：按 qType 取池 → 过滤今日已完成 → 状态分类定权重 → 加权抽 → 累加今日 served。
     * 全部完成 → exhausted=true。
     */
    fun pick(
        qType: String,
        ageGroup: String,
        historyByExpr: Map<String, WrongHistory>,
        servedMap: Map<String, Int>,
        rng: Random,
    ): PickResult {
        val pool = genSmartPool(qType, rng)
        val exprs = dedupExprs(pool)
        val cands = buildCandidates(exprs, servedMap, historyByExpr, ageGroup)
        // Reached when every expression is at the cap or the pool is empty.
        if (cands.isEmpty()) {
            return PickResult(null, null, 0.0, ageGroup,
                servedToday = 0, dailyCap = SMART_DAILY_CAP,
                remainingToday = 0, poolSize = exprs.size,
                exhausted = true, message = EXHAUSTED_MESSAGE)
        }
        val weights = cands.map { it.weight }
        // Non-null because cands is not empty and the weights, mapped from cands, have the same
        // size, so the index is valid.
        val picked = weightedPick(cands, weights, rng)!!
        // 反查 expr → Question
        val q = pool.first { it.expr == picked.expr }
        // Includes the current pick, so the first serve of an expression reports 1.
        val newServed = (servedMap[picked.expr] ?: 0) + 1
        // Each count is capped before summing. For example, {a:2, b:3, c:1} with a cap of 2 sums
        // to 5.
        val totalServed = servedMap.values.sumOf { minOf(it, SMART_DAILY_CAP) }
        return PickResult(
            question = q,
            state = picked.state,
            weight = picked.weight,
            ageGroup = ageGroup,
            servedToday = newServed,
            dailyCap = SMART_DAILY_CAP,
            remainingToday = maxOf(0, exprs.size * SMART_DAILY_CAP - totalServed - 1),
            poolSize = exprs.size,
            exhausted = false,
        )
    }
}
