package com.dorberix.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Ids are chosen by callers. The default 1 matches the profile_id default used elsewhere.
 */
@Entity(tableName = "profiles")
data class Profile(
    @PrimaryKey(autoGenerate = false) val id: Int = 1,
    val nickname: String = "默认",
    val isDefault: Boolean = false,
    val level: Int? = null,
    val levelUpdatedAt: Long = 0,
    val ageGroup: String? = null,
    val quizMinutes: Int = 15,
    val appMinutes: Int = 60,
)
