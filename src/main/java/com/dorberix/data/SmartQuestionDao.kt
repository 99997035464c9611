/*
 * Maintains the per-day served list: insertIfAbsent or markServedOnce create a row, bumpServed
 * increments it, and clearOlderThan prunes past days.
 */
package com.dorberix.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SmartQuestionDao {
    /**
     * With IGNORE an existing key is left untouched and the returned row id is -1, which tells the
     * caller the expression was already served that day.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(row: SmartQuestionDaily): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: SmartQuestionDaily)

    /**
     * No DISTINCT, so a day repeats once per stored expression.
     */
    @Query("SELECT day FROM smart_question_daily WHERE profile_id = :profileId ORDER BY day DESC")
    suspend fun listDays(profileId: Long): List<String>

    @Query("SELECT * FROM smart_question_daily WHERE profile_id = :profileId AND day = :day")
    suspend fun getForDay(profileId: Long, day: String): List<SmartQuestionDaily>

    /**
     * Changes no row if the key does not exist yet.
     */
    @Query("UPDATE smart_question_daily SET served = served + 1 WHERE profile_id = :profileId AND day = :day AND expr = :expr")
    suspend fun bumpServed(profileId: Long, day: String, expr: String)

    // 将 served 置为 1
    @Query("INSERT OR REPLACE INTO smart_question_daily (profile_id, day, expr, served) VALUES (:profileId, :day, :expr, 1)")
    suspend fun markServedOnce(profileId: Long, day: String, expr: String)

    /**
     * Compares day as text; zero-padded yyyy-MM-dd strings sort in date order, so this removes
     * every earlier day.
     */
    @Query("DELETE FROM smart_question_daily WHERE profile_id = :profileId AND day < :day")
    suspend fun clearOlderThan(profileId: Long, day: String)

    @Query("DELETE FROM smart_question_daily WHERE profile_id = :profileId")
    suspend fun clearByProfile(profileId: Long)
}
