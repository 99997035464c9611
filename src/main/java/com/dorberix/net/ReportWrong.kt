/*
 * Pairs an expr string with its wrongCount for a report.
 */
package com.dorberix.net

data class ReportWrong(val expr: String, val wrongCount: Int)
