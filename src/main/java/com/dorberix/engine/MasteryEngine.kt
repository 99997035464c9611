/*
 * Classifies how well arithmetic facts are known from per-question wrong and total counts plus
 * JSON logs of answer times, then rolls the results up into modules and a report. msSamples turns
 * a timing log into valid millisecond samples, and classifyQuestion maps accuracy and median time
 * to one of five states using thresholds picked by age group. moduleAggregate classifies every
 * expression of a module and takes the most common state. buildMasteryReport resolves the age
 * group once and passes it to every module it builds.
 */
package com.dorberix.engine

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONException

/**
 * Both the attempt count and the number of valid timing samples must reach this, otherwise the
 * question is novice.
 */
const val MASTERY_MIN_SAMPLES = 3
/**
 * Both bounds are inclusive in msSamples.
 */
const val MIN_VALID_MS = 600L
const val MAX_VALID_MS = 120_000L
const val ACC_MASTER = 0.95
const val ACC_AVERAGE = 0.85

// 掌握程度由高到低
val LEVEL_ORDER = listOf("master", "fluent", "average", "rusty", "novice")

val LEVEL_LABEL = mapOf(
    "master" to "精通",
    "fluent" to "熟练",
    "average" to "一般",
    "rusty" to "生疏",
    "novice" to "初识",
)

// 精细化年龄分组：各组的精通/熟练中位数阈值（毫秒）
val AGE_GROUPS = mapOf(
    "grade1" to AgeThresholds(4000, 6000),
    "grade2" to AgeThresholds(3500, 5500),
    "grade3" to AgeThresholds(3000, 5000),
    "grade4" to AgeThresholds(2800, 4500),
    "grade5" to AgeThresholds(2600, 4000),
    "grade6" to AgeThresholds(2400, 3700),
    "teen12_17" to AgeThresholds(2300, 3500),
    "adult18_30" to AgeThresholds(2100, 3200),
    "adult31_45" to AgeThresholds(2300, 3500),
    "adult46_60" to AgeThresholds(2700, 4100),
    "senior61_75" to AgeThresholds(3300, 5000),
    "senior76p" to AgeThresholds(4000, 6000),
)
const val DEFAULT_AGE_GROUP = "adult31_45"

val AGE_GROUP_LABEL = mapOf(
    "grade1" to "一年级",
    "grade2" to "二年级",
    "grade3" to "三年级",
    "grade4" to "四年级",
    "grade5" to "五年级",
    "grade6" to "六年级",
    "teen12_17" to "12-17 岁",
    "adult18_30" to "18-30 岁",
    "adult31_45" to "31-45 岁",
    "adult46_60" to "46-60 岁",
    "senior61_75" to "61-75 岁",
    "senior76p" to "76 岁以上",
)

val AGE_ORDER = listOf(
    "grade1", "grade2", "grade3", "grade4", "grade5", "grade6",
    "teen12_17", "adult18_30", "adult31_45", "adult46_60", "senior61_75", "senior76p",
)

// 旧 5 档 → 年龄段（兼容老数据）
val LEGACY_LEVEL_MAP = mapOf(1 to "grade1", 2 to "grade3", 3 to "teen12_17", 4 to "adult31_45", 5 to "adult18_30")

/**
 * Null or unknown keys fall back to the adult31_45 thresholds (2300, 3500).
 */
fun ageThresholds(ageGroup: String?): AgeThresholds = AGE_GROUPS[ageGroup] ?: AGE_GROUPS.getValue(DEFAULT_AGE_GROUP)

/**
 * A known age group wins over the level; otherwise level 2 gives grade3, and a null or unmapped
 * level gives adult31_45.
 */
fun resolveAgeGroup(ageGroup: String?, level: Int?): String {
    if (ageGroup != null && ageGroup in AGE_GROUPS) return ageGroup
    return LEGACY_LEVEL_MAP[level] ?: DEFAULT_AGE_GROUP
}

/**
 * BigDecimal(v) rounds the exact binary value of the double, and ties go to the even digit, e.g.
 * pyRoundToLong(2.5) is 2 and pyRoundToLong(3.5) is 4.
 */
fun pyRound(v: Double, scale: Int): Double =
    BigDecimal(v).setScale(scale, RoundingMode.HALF_EVEN).toDouble()

fun pyRoundToLong(v: Double): Long =
    BigDecimal(v).setScale(0, RoundingMode.HALF_EVEN).toLong()

fun pyRound3(v: Double): Double = pyRound(v, 3)

fun medianSorted(sortedVals: List<Long>): Double {
    val n = sortedVals.size
    if (n == 0) return 0.0
    val mid = n / 2
    // An even count averages the two middle values, e.g. [800, 1000, 1200, 1600] gives 1100.0.
    return if (n % 2 == 1) sortedVals[mid].toDouble() else (sortedVals[mid - 1] + sortedVals[mid]) / 2.0
}

// Python int(x)：float 截断，非法返回 null。仅接受纯数值文本（""/"abc" → null），负数文本也返回 null。
private fun pyInt(value: Any?): Long? = when (value) {
    null -> null
    is Boolean -> if (value) 1L else 0L
    is Int -> value.toLong()
    is Long -> value
    is Double -> if (value.isNaN() || value.isInfinite()) null else value.toLong()
    is Number -> value.toLong()
    is String -> {
        val s = value.trim()
        val digits = if (s.startsWith("+")) s.substring(1) else if (s.startsWith("-")) s.substring(1) else s
        // "+12" gives 12, while "-5" gives null; digit strings too long for a Long also give null.
        if (digits.isEmpty() || !digits.all { it.isDigit() } || s.startsWith("-")) null else digits.toLongOrNull()
    }
    else -> null
}

// ms JSON → 原始毫秒日志（过滤 <600ms 或 >120000ms）
fun msSamples(msJson: String?): List<Long> {
    // A null input is read as an empty array, and malformed JSON yields an empty list.
    return try {
        val arr = JSONArray(msJson ?: "[]")
        val out = mutableListOf<Long>()
        for (i in 0 until arr.length()) {
            // Non-object entries, and entries whose ms is missing or not numeric, are skipped.
            val obj = arr.optJSONObject(i) ?: continue
            if (!obj.has("ms")) continue
            val ms = pyInt(obj.opt("ms")) ?: continue
            if (MIN_VALID_MS <= ms && ms <= MAX_VALID_MS) out += ms
        }
        out
    } catch (e: JSONException) {
        emptyList()
    }
}

fun classifyQuestion(wrong: Int, total: Int, msList: List<Long>, ageGroup: String?): QuestionMastery {
    val n = msList.size
    if (total < MASTERY_MIN_SAMPLES || n < MASTERY_MIN_SAMPLES) {
        return QuestionMastery("novice", null, null, n)
    }
    // E.g. 1 wrong out of 20 gives 0.95, which still reaches ACC_MASTER.
    val acc = (total - wrong).toDouble() / total
    val median = medianSorted(msList.sorted())
    val t = ageThresholds(ageGroup)
    // Cases are tried in order; for grade3 (3000, 5000), median 4200 with acc 0.9 is average,
    // median 5200 with acc 0.9 is rusty through accuracy, and median 6000 with acc 0.8 is novice.
    val state = when {
        median <= t.masterMs && acc >= ACC_MASTER -> "master"
        median <= t.fluentMs && acc >= ACC_MASTER -> "fluent"
        median <= t.fluentMs && acc >= ACC_AVERAGE -> "average"
        median <= t.fluentMs || acc >= ACC_AVERAGE -> "rusty"
        else -> "novice"
    }
    return QuestionMastery(state, pyRound3(acc), pyRoundToLong(median), n)
}

/**
 * These strings must match MasteryRow.expr exactly, including the × and ÷ signs and the Unicode
 * minus used by subFacts.
 */
fun mulFacts(n: Int) = (2..9).map { "${n}×$it" }
fun squareFacts() = (1..9).map { "${it}×$it" }
/**
 * divFacts(3) gives "6÷3" through "27÷3".
 */
fun divFacts(n: Int) = (2..9).map { "${it * n}÷$n" }
fun addFacts(n: Int) = (2..9).map { "$n+$it" }
fun doubleFacts() = (1..9).map { "$it+$it" }
/**
 * subFacts(4) gives "6−4" through "13−4".
 */
fun subFacts(n: Int) = (2..9).map { "${it + n}−$n" }
fun allSubFacts() = (2..9).flatMap { subFacts(it) }

fun moduleAggregate(
    facts: List<String>,
    rowsByExpr: Map<String, MasteryRow>,
    ageGroup: String?,
): ModuleMastery {
    val counts = mutableMapOf("master" to 0, "fluent" to 0, "average" to 0, "rusty" to 0, "novice" to 0, "insufficient" to 0)
    val qs = mutableListOf<QuestionMasteryWithExpr>()
    for (expr in facts) {
        val row = rowsByExpr[expr]
        // A fact with no row counts as novice with zero samples.
        val mastery = if (row != null) classifyQuestion(row.wrong, row.total, row.msList, ageGroup)
            else QuestionMastery("novice", null, null, 0)
        counts[mastery.state] = counts.getValue(mastery.state) + 1
        qs += QuestionMasteryWithExpr(expr, mastery)
    }
    val totalQ = facts.size
    val masteredCount = counts.getValue("master")
    var bottleneck: String? = null
    var bottleneckCount = 0
    // Picks the most frequent state; the strict > lets ties go to the earlier, stronger state, so
    // 3 master, 3 rusty and 2 novice gives master. With no facts, it stays null and overallPct is
    // 0.
    for (state in LEVEL_ORDER) {
        val c = counts.getValue(state)
        if (c > bottleneckCount) {
            bottleneckCount = c
            bottleneck = state
        }
    }
    val effectiveAge = ageGroup ?: DEFAULT_AGE_GROUP
    return ModuleMastery(
        progress = if (totalQ > 0) masteredCount.toDouble() / totalQ else 0.0,
        masterCount = masteredCount,
        total = totalQ,
        overallState = bottleneck,
        overallPct = if (totalQ > 0 && bottleneck != null) bottleneckCount.toDouble() / totalQ else 0.0,
        states = counts.toMap(),
        questions = qs,
        ageGroup = effectiveAge,
    )
}

/**
 * Key 10 holds the squares in mul and the doubles in add. If two rows share an expr, associateBy
 * keeps the last one.
 */
fun buildMasteryReport(rows: List<MasteryRow>, ageGroup: String?, level: Int?): MasteryReport {
    val effective = resolveAgeGroup(ageGroup, level)
    val t = ageThresholds(effective)
    val rowsByExpr = rows.associateBy { it.expr }
    fun agg(facts: List<String>) = moduleAggregate(facts, rowsByExpr, effective)
    return MasteryReport(
        ageGroup = effective,
        ageGroupLabel = AGE_GROUP_LABEL[effective],
        masterThresholdMs = t.masterMs,
        fluentThresholdMs = t.fluentMs,
        accuracyMaster = ACC_MASTER,
        accuracyAverage = ACC_AVERAGE,
        mul = ((2..9).associateWith { agg(mulFacts(it)) }) + (10 to agg(squareFacts())),
        div = (2..9).associateWith { agg(divFacts(it)) },
        add = ((2..9).associateWith { agg(addFacts(it)) }) + (10 to agg(doubleFacts())),
        sub = (2..9).associateWith { agg(subFacts(it)) },
    )
}
