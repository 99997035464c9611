/*
 * Keeps per-expression answer statistics for each profile. incrementTotal and incrementWrong use
 * SQLite upsert, so the first answer creates a row and later answers only bump counters. In
 * contrast, upsert and upsertAll replace the whole row, resetting the counts to whatever the
 * passed object holds. The rate queries divide wrong_count by total_count to rank expressions.
 */
package com.dorberix.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WrongHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entries: List<WrongHistory>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: WrongHistory)

    /**
     * A negative LIMIT means no limit in SQLite, so the default -1 returns every row, most
     * recently wrong first.
     */
    @Query("SELECT * FROM wrong_history WHERE profile_id = :profileId ORDER BY last_wrong DESC LIMIT :limit")
    suspend fun getAll(profileId: Long, limit: Int = -1): List<WrongHistory>

    @Query("SELECT * FROM wrong_history WHERE profile_id = :profileId AND expr = :expr")
    suspend fun getByExpr(profileId: Long, expr: String): WrongHistory?

    @Query("SELECT * FROM wrong_history WHERE profile_id = :profileId ORDER BY wrong_count DESC LIMIT 5")
    suspend fun getTopWrong(profileId: Long): List<WrongHistory>

    /** 总错误率高于给定阈值（0.05 = 5%）的错题，按错误率降序 */
    @Query("SELECT * FROM wrong_history WHERE profile_id = :profileId AND total_count > 0 AND CAST(wrong_count AS REAL) / total_count >= :threshold ORDER BY CAST(wrong_count AS REAL) / total_count DESC LIMIT :limit")
    suspend fun getWrongAboveRate(profileId: Long, threshold: Double, limit: Int = -1): List<WrongHistory>

    /**
     * Same filter as getWrongAboveRate: CAST to REAL avoids integer division, which would make
     * 1/20 zero, and total_count > 0 avoids dividing by zero; with threshold 0.05, 1 wrong of 20
     * counts.
     */
    @Query("SELECT COUNT(*) FROM wrong_history WHERE profile_id = :profileId AND total_count > 0 AND CAST(wrong_count AS REAL) / total_count >= :threshold")
    suspend fun countWrongAboveRate(profileId: Long, threshold: Double): Int

    /** 记录一次答对（参与计数，不修改 wrong_count） */
    @Query("INSERT INTO wrong_history (profile_id, expr, ans, q_type, wrong_count, total_count, last_wrong, ms_json) VALUES (:profileId, :expr, 0, 'unknown', 0, 1, 0, '[]') ON CONFLICT(profile_id, expr) DO UPDATE SET total_count = total_count + 1")
    suspend fun incrementTotal(profileId: Long, expr: String)

    /** 记录一次答错（同时 +total_count + wrong_count） */
    @Query("INSERT INTO wrong_history (profile_id, expr, ans, q_type, wrong_count, total_count, last_wrong, ms_json) VALUES (:profileId, :expr, 0, 'unknown', 1, 1, :now, '[]') ON CONFLICT(profile_id, expr) DO UPDATE SET wrong_count = wrong_count + 1, total_count = total_count + 1, last_wrong = :now")
    suspend fun incrementWrong(profileId: Long, expr: String, now: Long)

    /**
     * Removes rows of every profile, unlike clearByProfile.
     */
    @Query("DELETE FROM wrong_history")
    suspend fun clearAll()

    @Query("DELETE FROM wrong_history WHERE profile_id = :profileId")
    suspend fun clearByProfile(profileId: Long)
}
