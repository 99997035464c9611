/*
 * Room entity for one game session, holding start and end times, the highest level, question and
 * correct counts, wrong questions as a JSON array string, timing figures, a status and a question
 * type.
 */
package com.dorberix.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert, and profileId is 1 by default both in Kotlin and
 * in the column default.
 */
@Entity(tableName = "game_sessions")
data class GameSession(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "profile_id", defaultValue = "1")
    val profileId: Long = 1L,
    @ColumnInfo(name = "start_time") val startTime: Long,
    @ColumnInfo(name = "end_time") val endTime: Long? = null,
    @ColumnInfo(name = "max_level") val levelReached: Int = 1,
    @ColumnInfo(name = "total_q") val totalQuestions: Int = 0,
    @ColumnInfo(name = "correct_q") val correctCount: Int = 0,
    @ColumnInfo(name = "wrong_j") val wrongQuestions: String = "[]", // JSON array
    @ColumnInfo(name = "avg_answer_time") val avgTimePerQuestion: Double = 0.0,
    @ColumnInfo(name = "all_answer_time") val sessionTotalTime: Double = 0.0
    ,
    // status: session state, "playing" by default
    val status: String = "playing",
    // qType: which question type was practiced, "mixed" by default
    val qType: String = "mixed"
)
