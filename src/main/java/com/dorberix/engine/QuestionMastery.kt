package com.dorberix.engine

/**
 * 单题掌握度诊断结果：状态、正确率、中位数反应时与有效样本数。
 */
data class QuestionMastery(
    val state: String,     // master / fluent / average / rusty / novice
    val accuracy: Double?, // 正确率；可为 null
    val medianMs: Long?,   // 中位数反应时（ms）；可为 null
    val validN: Int,       // 有效反应时样本条数
)
