/*
 * Reads and writes game_sessions rows, with most queries filtered by profile_id. A session row is
 * inserted while play runs, finishSession later stores its results and sets status to 'finished',
 * and abandonPlaying turns leftover 'playing' rows into 'abandoned'. The today queries convert
 * start_time from epoch milliseconds and compare it with DATE('now'), both as UTC dates in SQLite,
 * and count only finished sessions.
 */
package com.dorberix.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GameSessionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(session: GameSession): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(sessions: List<GameSession>)

    /**
     * Status sorts as text, so 'abandoned' rows come before 'finished', which come before
     * 'playing'; within each group the newest come first, at most limit rows (default 100).
     */
    @Query("SELECT * FROM game_sessions WHERE profile_id = :profileId ORDER BY status ASC, start_time DESC LIMIT :limit")
    suspend fun getRecent(profileId: Long, limit: Int = 100): List<GameSession>

    @Query("SELECT * FROM game_sessions WHERE profile_id = :profileId AND DATE(start_time / 1000, 'unixepoch') = DATE('now') AND status = 'finished' ORDER BY start_time DESC")
    suspend fun getToday(profileId: Long): List<GameSession>

    @Query("SELECT COUNT(*) FROM game_sessions WHERE profile_id = :profileId AND DATE(start_time / 1000, 'unixepoch') = DATE('now') AND status = 'finished'")
    suspend fun getTodayCount(profileId: Long): Int

    /**
     * MAX over no rows yields SQL NULL, hence the nullable result when nothing was finished today.
     */
    @Query("SELECT MAX(max_level) FROM game_sessions WHERE profile_id = :profileId AND DATE(start_time / 1000, 'unixepoch') = DATE('now') AND status = 'finished'")
    suspend fun getTodayBestLevel(profileId: Long): Int?

    @Query("UPDATE game_sessions SET end_time = :endTime, max_level = :level, total_q = :totalQ, correct_q = :correct, wrong_j = :wrongJson, status = 'finished', avg_answer_time = :avgTime, all_answer_time = :elapsed WHERE id = :id")
    suspend fun finishSession(id: Long, endTime: Long, level: Int, totalQ: Int, correct: Int, wrongJson: String, avgTime: Double, elapsed: Double)

    /**
     * Has no profile filter, so it marks playing sessions of every profile.
     */
    @Query("UPDATE game_sessions SET status = 'abandoned' WHERE status = 'playing'")
    suspend fun abandonPlaying()

    @Query("SELECT * FROM game_sessions WHERE profile_id = :profileId AND status = 'playing' LIMIT 1")
    suspend fun getPlaying(profileId: Long): GameSession?

    @Query("DELETE FROM game_sessions")
    suspend fun clearAll()

    @Query("DELETE FROM game_sessions WHERE profile_id = :profileId")
    suspend fun clearByProfile(profileId: Long)

    @Query("SELECT start_time FROM game_sessions WHERE profile_id = :profileId ORDER BY start_time ASC")
    suspend fun getAllStartTimes(profileId: Long): List<Long>
}
