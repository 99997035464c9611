/*
 * One day's question count and accuracy, with the date kept as a string.
 */
package com.dorberix.net

data class ReportDay(val date: String, val questions: Int, val accuracy: Double)
