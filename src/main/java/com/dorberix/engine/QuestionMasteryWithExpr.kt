package com.dorberix.engine

/** 掌握度列表项：式子 + 分类结果。 */
data class QuestionMasteryWithExpr(val expr: String, val mastery: QuestionMastery)
