package com.dorberix.net

/** 云端游戏会话数据 */
data class CloudGameSession(
    val qType: String,
    val level: Int,
    val totalQuestions: Int,
    val correctCount: Int,
    val wrongQuestions: String,
    val status: String,
    val startTime: Long,
    val endTime: Long?,
    val sessionTotalTime: Double = 0.0,
    val avgTimePerQuestion: Double = 0.0
)
