/*
 * Pairs an expression with its wrong and total counts and a list of millisecond values.
 */
package com.dorberix.engine

data class MasteryRow(
    val expr: String,
    val wrong: Int,
    val total: Int,
    val msList: List<Long>,
)
