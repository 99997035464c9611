/*
 * Immutable record pairing an expression and answer with its wrong and total counts.
 */
package com.dorberix.net

data class CloudWrongHistory(
    val expr: String, val ans: Int, val qType: String,
    val wrongCount: Int, val totalCount: Int, val lastWrong: Long, val msJson: String
)
