/*
 * Maps SmartContent add/mul flags to question types: one type for practice, a candidate list for
 * tests, and a filter for single-letter wrong-question types.
 */
package com.dorberix.engine

import com.dorberix.SmartContent

/**
 * Smart 专用变体选择：按用户在设置里勾选的内容决定。
 * add=false => 强制乘除；mul=false => 强制加减；都勾 => 按 forAdd 取对应类型。
 */
object PracticeContent {
    val SMART_Q_TYPES = setOf("mul", "div", "add", "sub", "mixed", "addsub")
    val ADD_TYPES_SINGLE = setOf("a", "s")
    val MUL_TYPES_SINGLE = setOf("m", "d")
    val ADD_Q_TYPES = setOf("add", "sub", "addsub")
    val MUL_Q_TYPES = setOf("mul", "div", "mixed")

    /** 只勾加减 → addsub（加减混合），只勾乘除 → mixed（乘除混合），都勾时由 forAdd 决定 */
    fun smartQType(smart: SmartContent, forAdd: Boolean): String = when {
        // With both flags set, forAdd true gives "addsub" and false gives "mixed".
        smart.add && smart.mul -> if (forAdd) smartQTypeForAdd() else smartQTypeForMul()
        // With neither flag set, the else branch returns "mixed".
        smart.add -> smartQTypeForAdd()
        else -> smartQTypeForMul()
    }

    fun smartQTypeForAdd(): String = "addsub"
    fun smartQTypeForMul(): String = "mixed"

    /** 测试时候选题型 */
    fun testTypes(smart: SmartContent): List<String> = buildList {
        if (smart.add) addAll(listOf("add", "sub", "addsub"))
        // If neither flag is set, the list is empty.
        if (smart.mul) addAll(listOf("mul", "div", "mixed"))
    }

    fun allowsWrongType(smart: SmartContent, wrongType: String): Boolean = when {
        wrongType in ADD_TYPES_SINGLE -> smart.add
        // Types outside both single-letter sets are always allowed.
        wrongType in MUL_TYPES_SINGLE -> smart.mul
        else -> true
    }
}
