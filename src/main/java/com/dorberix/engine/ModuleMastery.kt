/*
 * Summarizes one module's progress, per-state counts and question results; overallState may be
 * null.
 */
package com.dorberix.engine

data class ModuleMastery(
    val progress: Double,
    val masterCount: Int,
    val total: Int,
    val overallState: String?,
    val overallPct: Double,
    val states: Map<String, Int>,
    val questions: List<QuestionMasteryWithExpr>,
    val ageGroup: String,
)
