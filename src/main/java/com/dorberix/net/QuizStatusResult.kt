package com.dorberix.net

/** 答题状态结果 */
data class QuizStatusResult(
    val dayStarted: Boolean = false,
    val expired: Boolean = false,
    val remaining: Int = 0,
    val quizMinutes: Int = 15,
    val todayBest: Int = 0,
    val todayCount: Int = 0,
    val quizUnlimited: Boolean = false,
    val error: String? = null,
    val unauthorized: Boolean = false,
)
