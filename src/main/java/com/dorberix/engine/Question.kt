package com.dorberix.engine

/** 一道题：题型 type、表达式 expr、答案 ans、选项 opts */
data class Question(
    val type: String,
    val expr: String,
    val ans: Int,
    val opts: List<Int>,
)
