/*
 * One row per profile and expression; wrongCount over totalCount gives the error rate
 * WrongHistoryDao filters on.
 */
package com.dorberix.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/** 错题记录 wrong_history */
@Entity(
    tableName = "wrong_history",
    primaryKeys = ["profile_id", "expr"],
)
/**
 * Rows first created by incrementTotal or incrementWrong hold ans 0 and qType 'unknown' until an
 * upsert writes real values.
 */
data class WrongHistory(
    @ColumnInfo(name = "profile_id", defaultValue = "1") val profileId: Long = 1,
    val expr: String,               // "a + b"
    val ans: Int,                    // 正确答案
    @ColumnInfo(name = "q_type") val qType: String,
    @ColumnInfo(name = "wrong_count") val wrongCount: Int = 1,
    @ColumnInfo(name = "total_count") val totalCount: Int = 1,
    @ColumnInfo(name = "last_wrong") val lastWrong: Long,
    @ColumnInfo(name = "ms_json") val msJson: String = "[]",
)
