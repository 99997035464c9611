/*
 * Builds multiple-choice arithmetic questions on small numbers: multiplication, division, addition
 * and subtraction, each with the correct answer and five distinct wrong ones shuffled into six
 * options. The make* functions build single questions, and genLevel, genTraining and the genTest*
 * functions assemble them into levels, drills and full tests. normalizeFact reduces every
 * expression to a fact that ignores operand order. genLevel uses these facts to skip pairs listed
 * in usedWrong, then passes the level to injectWrong, which may swap one question for a fact from
 * wrongHistory. Each generator shares one Random instance across the questions it builds.
 */
package com.dorberix.engine

import kotlin.random.Random

// ── Нормализация примера в канонический факт ──────────────────────────────────

const val MINUS = "−"

/**
 * Нормализует выражение в канонический факт:
 * для × и + — [min, max], для ÷ — [делимое], для вычитания — [уменьшаемое, вычитаемое].
 * Для нераспознанного выражения — его хеш.
 */
private fun normalizeFact(expr: String): List<Int> {
    // Spaces are stripped so each piece after split parses as an integer, e.g. "7 × 3" becomes
    // "7×3".
    val clean = expr.replace(" ", "")
    // The first matching sign wins. Sums and products are sorted, so "3×7" and "7×3" both give [3,
    // 7]. "56÷8" gives [56], and "12-5" gives [12, 5] after ASCII '-' becomes the MINUS sign.
    return when {
        '×' in clean -> clean.split('×').map { it.toInt() }.let { listOf(minOf(it[0], it[1]), maxOf(it[0], it[1])) }
        '÷' in clean -> clean.split('÷').let { listOf(it[0].toInt()) }
        '+' in clean -> clean.split('+').map { it.toInt() }.let { listOf(minOf(it[0], it[1]), maxOf(it[0], it[1])) }
        '−' in clean || '-' in clean -> clean.replace('-', '−').split('−').map { it.toInt() }.let { listOf(it[0], it[1]) }
        else -> listOf(expr.hashCode())
    }
}

/**
 * Извлекает канонический факт из вопроса.
 */
fun factOfQ(q: Question): List<Int> = normalizeFact(q.expr)

// ── Генераторы вопросов ───────────────────────────────────────────────────────

/**
 * Умножение: a × b.
 * Правильный ответ a*b. Неправильные — рядом ±1 по каждому множителю.
 */
fun makeMul(a: Int, b: Int, rng: Random = Random.Default): Question {
    val correct = a * b
    val wrong = mutableSetOf<Int>()

    // Each distractor changes one factor by one and is skipped below 2; for 2×3 this gives 9, 4
    // and 8.
    for (d in listOf(-1, 1)) if (a + d >= 2) wrong.add((a + d) * b)
    for (d in listOf(-1, 1)) if (b + d >= 2) wrong.add((b + d) * a)

    // Drops the correct value if a neighbour coincides with it, so it appears only once among the
    // options.
    wrong.remove(correct)

    // Random fill from 2 to 81 (upper bound exclusive); the set ignores repeats, so drawing
    // continues until five distinct wrong values exist.
    while (wrong.size < 5) {
        val w = rng.nextInt(2, 82)
        if (w != correct) wrong.add(w)
    }

    // The set keeps insertion order, so take(5) prefers the neighbour distractors over random
    // ones.
    val options = (wrong.take(5) + correct).shuffled(rng)
    return Question("m", "$a×$b", correct, options)
}

/**
 * Swaps distinct factors half the time; both directions normalize to the same fact.
 */
fun makeMulDir(a: Int, b: Int, rng: Random = Random.Default): Question =
    if (a != b && rng.nextBoolean()) makeMul(b, a, rng) else makeMul(a, b, rng)

/**
 * Сложение: a + b. Правильный ответ a+b.
 * Неправильные — ±1 по каждому слагаемому, или случайные в диапазоне 4–18.
 */
fun makeAdd(a: Int, b: Int, rng: Random = Random.Default): Question {
    val correct = a + b
    val wrong = mutableSetOf<Int>()

    // Same neighbour scheme as makeMul; for 2+3 it gives 6, 4 and 6 again, which the set keeps
    // once.
    for (d in listOf(-1, 1)) if (a + d >= 2) wrong.add(a + d + b)
    for (d in listOf(-1, 1)) if (b + d >= 2) wrong.add(b + d + a)

    wrong.remove(correct)

    // Пул для добора: два слагаемых 2–9 → сумма 4–18
    while (wrong.size < 5) {
        val w = rng.nextInt(2, 10) + rng.nextInt(2, 10)
        if (w != correct) wrong.add(w)
    }

    val options = (wrong.take(5) + correct).shuffled(rng)
    return Question("a", "$a+$b", correct, options)
}

fun makeAddDir(a: Int, b: Int, rng: Random = Random.Default): Question =
    if (a != b && rng.nextBoolean()) makeAdd(b, a, rng) else makeAdd(a, b, rng)

/**
 * Вычитание: a − b.
 * Правильный ответ a−b. Неправильные — близкие числа в диапазоне 2–9.
 */
fun makeSub(a: Int, b: Int, rng: Random = Random.Default): Question {
    val correct = a - b
    val wrong = mutableSetOf<Int>()

    // Сначала пробуем два сдвига на ±1..3 от правильного ответа
    val shifts = listOf(-3, -2, -1, 1, 2, 3).shuffled(rng).take(2)
    for (d in shifts) {
        val w = correct + d
        // Shifts that leave 2..9 are dropped: for 13−5 (answer 8), a shift of +2 gives 10 and is
        // discarded.
        if (w in 2..9) wrong.add(w)
    }

    wrong.remove(correct)

    // Добираем остальные из 2–9
    while (wrong.size < 5) {
        // 2..9 holds at least seven values other than the answer, so five can always be drawn.
        val w = rng.nextInt(2, 10)
        if (w != correct) wrong.add(w)
    }

    val options = (wrong.take(5) + correct).shuffled(rng)
    return Question("s", "$a$MINUS$b", correct, options)
}

/**
 * Деление: dividend ÷ dv, где dividend = dv * q. Ответ — q.
 * Неправильные — близкие q.
 */
fun makeDiv(dv: Int, q: Int, rng: Random = Random.Default): Question {
    // The dividend is built from divisor and quotient, so the division is exact: 8 and 7 give
    // "56÷8" with answer 7.
    val dividend = dv * q

    val wrong = mutableSetOf<Int>()
    val shifts = listOf(-3, -2, -1, 1, 2, 3).shuffled(rng).take(2)
    for (d in shifts) {
        val w = q + d
        if (w in 2..9) wrong.add(w)
    }

    wrong.remove(q)

    while (wrong.size < 5) {
        val w = rng.nextInt(2, 10)
        if (w != q) wrong.add(w)
    }

    val options = (wrong.take(5) + q).shuffled(rng)
    return Question("d", "$dividend÷$dv", q, options)
}

// ── Генератор уровня ─────────────────────────────────────────────────────────

fun genLevel(
    qType: String = "mixed",
    usedWrong: List<List<Int>> = emptyList(),
    wrongHistory: List<Triple<String, Int, String>> = emptyList()
): Pair<List<Question>, List<List<Int>>> {
    val rng     = Random.Default
    val usedSet = usedWrong.map { it.toSet() }.toSet()

    // Any other qType, including "mixed", goes to the else branch. add and mul draw from 36 pairs
    // with x ≤ y, and sub and div from 64 ordered pairs. If filtering leaves fewer than six pairs,
    // the level is shorter.
    val questions: List<Question> = when (qType) {
        "add"   -> {
            (2..9).flatMap { x -> (x..9).map { y -> x to y } }
                .filter { (p, q) -> setOf(minOf(p, q), maxOf(p, q)) !in usedSet }
                .shuffled(rng).take(6).map { (p, q) -> makeAddDir(p, q, rng) }
        }
        "sub"   -> {
            (2..9).flatMap { x -> (2..9).map { y -> x to y } }
                .filter { (x, y) -> setOf(x + y, y) !in usedSet }
                .shuffled(rng).take(6).map { (x, y) -> makeSub(x + y, y, rng) }
        }
        "addsub" -> {
            // 5 примеров на сложение + 4 на вычитание
            val addPairs = (2..9).flatMap { x -> (x..9).map { y -> x to y } }
                .filter { (p, q) -> setOf(minOf(p, q), maxOf(p, q)) !in usedSet }
                .shuffled(rng).take(5)
            // A subtraction pair is checked as the set {x+y, y}, the numbers normalizeFact takes
            // from "(x+y)−y"; x=4, y=5 gives 9−5 with fact [9, 5].
            val subPairs = (2..9).flatMap { x -> (2..9).map { y -> x to y } }
                .filter { (x, y) -> setOf(x + y, y) !in usedSet }
                .shuffled(rng).take(4)
            val a = mutableListOf<Question>()
            for ((p, q) in addPairs) a.add(makeAddDir(p, q, rng))
            for ((x, y) in subPairs) a.add(makeSub(x + y, y, rng))
            a.shuffle(rng)
            a
        }
        "mul"   -> {
            (2..9).flatMap { x -> (x..9).map { y -> x to y } }
                .filter { (p, q) -> setOf(minOf(p, q), maxOf(p, q)) !in usedSet }
                .shuffled(rng).take(6).map { (p, q) -> makeMulDir(p, q, rng) }
        }
        "div"   -> {
            (2..9).flatMap { x -> (2..9).map { y -> x to y } }
                .filter { (x, y) -> x * y <= 100 && x * y !in usedSet.filter { s -> s.size == 1 }.map { s -> s.first() } }
                .shuffled(rng).take(6).map { (x, y) -> makeDiv(x, y, rng) }
        }
        else    -> {
            // 5 примеров на умножение + 4 на деление с другими произведениями
            val mulPairs = (2..9).flatMap { x -> (x..9).map { y -> x to y } }
                .filter { (p, q) -> setOf(minOf(p, q), maxOf(p, q)) !in usedSet }
                .shuffled(rng).take(5)
            // Divisions below never use these products as dividends, so one level won't ask both
            // 3×4 and 12÷3.
            val mulProducts = mulPairs.map { (p, q) -> p * q }.toSet()
            val allProducts = (2..9).flatMap { x -> (2..9).map { y -> y * x } }.distinct()
            // Division facts in usedWrong are one-element lists holding the dividend, so those
            // dividends are excluded too.
            val divProducts = allProducts
                .filter { it !in mulProducts && it !in usedSet.filter { s -> s.size == 1 }.map { s -> s.first() } }
                .toMutableList()
            // Если свободных произведений мало — допускаем и уже использованные
            if (divProducts.size < 4) divProducts.addAll(allProducts.filter { it !in mulProducts })
            // distinct removes duplicates that the fallback may have added back.
            val pool = divProducts.distinct().toMutableList()
            pool.shuffle(rng)
            val divPairs = pool.take(4).map { p ->
                val dv = (2..9).filter { d -> p % d == 0 && p / d in 2..9 }.random(rng)
                dv to p / dv
            }
            val a = mutableListOf<Question>()
            for ((p, q) in mulPairs) a.add(makeMulDir(p, q, rng))
            for ((dv, q) in divPairs) a.add(makeDiv(dv, q, rng))
            a.shuffle(rng)
            a
        }
    }

    return injectWrong(questions, usedWrong, wrongHistory, qType, rng)
}

// ── Генератор тренировочного раунда ──────────────────────────────────────────

fun genTraining(
    module: Int,
    order: String,
    op: String = "mul",
): List<Question> {
    val rng = Random.Default
    // Модуль 2–9: пары module×1..9
    // Модуль 10: квадраты 1×1…9×9
    // Иначе — пустой список
    val base = when {
        // Factors start at 1 here; for module×1, makeMul keeps only b+1 as a neighbour on that
        // side.
        module in 2..9 -> (1..9).map { module to it }
        // With op "add", this module gives doubles 1+1 … 9+9.
        module == 10   -> (1..9).map { it to it }
        else           -> emptyList()
    }
    val pairs = when (order) {
        "reverse" -> base.reversed()
        "random"  -> base.shuffled(rng)
        else      -> base
    }
    return pairs.map { (x, y) ->
        if (op == "add") makeAdd(x, y, rng) else makeMul(x, y, rng)
    }
}

// ── Генераторы тестов ─────────────────────────────────────────────────────────

fun genTestMul(): List<Question> {
    val rng = Random.Default
    // All 64 ordered pairs, so 3×7 and 7×3 are separate questions.
    return (2..9).flatMap { x -> (2..9).map { y -> x to y } }
        .shuffled(rng)
        .map { (a, b) -> makeMul(a, b, rng) }
}

fun genTestDiv(): List<Question> {
    val rng = Random.Default
    return (2..9).flatMap { x -> (2..9).map { y -> x to y } }
        .filter { (x, y) -> x * y <= 100 }
        .shuffled(rng)
        .map { (dv, q) -> makeDiv(dv, q, rng) }
}

fun genTestMixed(): List<Question> {
    val rng = Random.Default
    // 64 multiplications plus 64 divisions, mixed into 128 questions.
    return (genTestMul() + genTestDiv()).shuffled(rng)
}

fun genTestAdd(): List<Question> {
    val rng = Random.Default
    return (2..9).flatMap { x -> (2..9).map { y -> x to y } }
        .shuffled(rng)
        .map { (a, b) -> makeAdd(a, b, rng) }
}

fun genTestSub(): List<Question> {
    // Все пары (a, b), где a, b в 2..9; для каждой — вычитание (a+b)−b с ответом a.
    val rng = Random.Default
    return (2..9).flatMap { x -> (2..9).map { y -> x to y } }
        .shuffled(rng)
        .map { (a, b) -> makeSub(a + b, b, rng) }
}

fun genTestAddSub(): List<Question> {
    val rng = Random.Default
    return (genTestAdd() + genTestSub()).shuffled(rng)
}

// ── Внедрение ошибочных фактов из истории ────────────────────────────────────

fun injectWrong(
    questions: List<Question>,
    usedWrong: List<List<Int>>,
    wrongHistory: List<Triple<String, Int, String>>,
    levelType: String,
    rng: Random = Random.Default
): Pair<List<Question>, List<List<Int>>> {
    // With no history, the level is returned as is and no fact is reported.
    if (wrongHistory.isEmpty()) return Pair(questions, emptyList())

    val questNorms = questions.map { normalizeFact(it.expr) }.toSet()
    val usedSet    = usedWrong.map { it.toSet() }.toSet()

    // Only facts for this level's operations are eligible; any other levelType allows m and d,
    // like genLevel's else branch.
    val allowedOps = when (levelType) {
        "add"   -> setOf("a")
        "sub"   -> setOf("s")
        "addsub"-> setOf("a", "s")
        "mul"   -> setOf("m")
        "div"   -> setOf("d")
        else    -> setOf("m", "d")
    }

    val candidates = mutableListOf<Pair<Question, List<Int>>>()

    for ((expr, _, opKey) in wrongHistory) {
        val fact = normalizeFact(expr)
        // Skips facts already in the level or in usedWrong, as well as operations outside
        // allowedOps.
        if (fact in questNorms) continue
        if (fact.toSet() in usedSet) continue
        if (opKey !in allowedOps) continue

        // A digits-only pattern reads the first two numbers as operands, whatever sign sits
        // between them.
        val nums = Regex("\\d+").findAll(expr).map { it.value.toInt() }.toList()
        if (nums.size < 2) continue

        val q = when (opKey) {
            "m" -> {
                val (a, b) = nums[0] to nums[1]
                // Factors keep their recorded order and have no upper bound; only 1 is rejected.
                if (a == 1 || b == 1) null else makeMul(a, b, rng)
            }
            "a" -> {
                val (a, b) = nums[0] to nums[1]
                if (a == 1 || b == 1 || a !in 2..9 || b !in 2..9) null else makeAdd(a, b, rng)
            }
            "s" -> {
                val (a, b) = nums[0] to nums[1]
                val diff = a - b
                // Accepted only when the subtrahend and the answer both lie in 2..9.
                if (b in 2..9 && diff in 2..9) makeSub(a, b, rng) else null
            }
            else -> {
                val dividend = nums[0]; val dv = nums[1]
                if (dv == 0) null
                else {
                    // Rebuilds the question from divisor and quotient: "56÷8" gives makeDiv(8, 7),
                    // shown again as "56÷8".
                    val q2 = dividend / dv
                    if (dv == 1 || q2 == 1) null else makeDiv(dv, q2, rng)
                }
            }
        }

        if (q != null) candidates.add(q to fact)
    }

    if (candidates.isEmpty()) return Pair(questions, emptyList())

    // One candidate is chosen uniformly, so a level gets at most one injected question.
    val (chosen, chosenFact) = candidates[rng.nextInt(candidates.size)]

    val result = questions.toMutableList()
    // A candidate's fact never matches one already in the level, so every index qualifies.
    val replaceIdx = result.indices.filter { normalizeFact(result[it].expr) != chosenFact }.toMutableList()
    if (replaceIdx.isNotEmpty()) {
        replaceIdx.shuffle(rng)
        result[replaceIdx.first()] = chosen
    }

    // The injected fact is returned in the same form as usedWrong entries.
    return Pair(result, listOf(chosenFact))
}

// ── Лимит времени ─────────────────────────────────────────────────────────────

fun lvLimit(lv: Int): Double = 5.0 - (lv - 1) * 0.5
