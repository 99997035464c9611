/*
 * Groups one age group's timing and accuracy thresholds with per-operation ModuleMastery maps
 * keyed by Int.
 */
package com.dorberix.engine

/**
 * Of the four operation maps, only sub defaults to empty.
 */
data class MasteryReport(
    val ageGroup: String,
    val ageGroupLabel: String?,
    val masterThresholdMs: Long,
    val fluentThresholdMs: Long,
    val accuracyMaster: Double,
    val accuracyAverage: Double,
    val levelOrder: List<String> = LEVEL_ORDER,
    val levelLabel: Map<String, String> = LEVEL_LABEL,
    val mul: Map<Int, ModuleMastery>,
    val div: Map<Int, ModuleMastery>,
    val add: Map<Int, ModuleMastery>,
    val sub: Map<Int, ModuleMastery> = emptyMap(),
)
