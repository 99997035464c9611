/*
 * Tracks expressions served to a profile per day; the composite key gives one row per expression
 * and day, with served counting repeats.
 */
package com.dorberix.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/** 智能出题：当日已出题 */
@Entity(
    tableName = "smart_question_daily",
    primaryKeys = ["profile_id", "day", "expr"],
)
data class SmartQuestionDaily(
    @ColumnInfo(name = "profile_id", defaultValue = "1") val profileId: Long = 1,
    val day: String,      // yyyy-MM-dd
    val expr: String,
    val served: Int = 1,
)
