/*
 * Holds add and multiply toggles; pickAdd returns forAdd only when both are on.
 */
package com.dorberix

// 加/乘内容开关
data class SmartContent(val add: Boolean, val mul: Boolean) {
    val both: Boolean get() = add && mul
    fun pickAdd(forAdd: Boolean): Boolean = if (add && mul) forAdd else add
}
