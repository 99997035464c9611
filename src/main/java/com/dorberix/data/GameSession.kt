package com.dorberix.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The profileId default of "1" matches the DEFAULT 1 added in the v5→v6 migration. Room's schema
 * check requires the two to agree.
 */
@Entity(tableName = "game_session")
data class GameSession(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(defaultValue = "1")
    val profileId: Long = 1L,
    val startTime: Long,
    val endTime: Long? = null,
    val levelReached: Int = 1,
    val totalQuestions: Int = 0,
    val correctCount: Int = 0,
    val wrongQuestions: String = "[]", // JSON array
    val avgTimePerQuestion: Double = 0.0,
    val sessionTotalTime: Double = 0.0
    ,
    // status: session state, "playing" by default
    val status: String = "playing",
    // qType: which question type was practiced, "mixed" by default
    val qType: String = "mixed"
)
