/*
 * Keeps each learner profile's practice data in the local database: profiles, game sessions,
 * per-expression answer history with a capped list of timing samples, and per-day counts of
 * smart-picked questions. Answer recording, the daily served counter and the cloud merge first
 * rewrite expressions into one canonical spelling, which becomes the key shared with stored
 * history. A session row is created when play starts, and its returned id is later passed to
 * finishSession to fill in the results. Sync runs both ways: builder methods turn local rows into
 * JSON for upload, and merge methods fold downloaded rows back in without duplicating them.
 */
package com.dorberix.data

import com.dorberix.engine.MasteryReport
import com.dorberix.engine.MAX_VALID_MS
import com.dorberix.engine.MasteryRow
import com.dorberix.engine.SmartQuestionGenerator
import com.dorberix.engine.buildMasteryReport
import com.dorberix.engine.msSamples
import com.dorberix.net.CloudGameSession
import com.dorberix.net.CloudWrongHistory
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * 統一資料存取層，封裝 Room DAO 操作。
 */
class QuizRepository(private val db: AppDatabase) {

    /**
     * The DAOs are fetched once at construction and reused by every method below.
     */
    private val sessionDao = db.gameSessionDao()
    private val wrongDao = db.wrongHistoryDao()
    private val profileDao = db.profileDao()
    private val smartDao = db.smartQuestionDao()

    // ─── Profile ───
    suspend fun getProfiles() = profileDao.getAll()
    suspend fun getProfile(id: Int) = profileDao.getById(id)
    suspend fun getDefaultProfile() = profileDao.getDefault()
    suspend fun upsertProfiles(list: List<Profile>) = profileDao.upsertAll(list)

    /**
     * Removes the profile, then its sessions and answer history. The id is widened to Long because
     * those tables key profiles that way.
     */
    suspend fun deleteProfile(id: Int) {
        profileDao.deleteById(id)
        sessionDao.clearByProfile(id.toLong())
        wrongDao.clearByProfile(id.toLong())
    }

    suspend fun clearAllProfiles() = profileDao.clearAll()

    // ─── GameSession ───

    /** 建立一筆 session，回傳 Room 自增 ID */
    suspend fun createSession(profileId: Long, startTime: Long, qType: String): Long {
        // abandonPlaying runs before the insert, so whatever it changes in existing sessions is
        // settled before the new row exists.
        sessionDao.abandonPlaying()
        return sessionDao.insert(
            GameSession(profileId = profileId, startTime = startTime, qType = qType)
        )
    }

    /** 更新已存在的 session 為 done */
    suspend fun finishSession(
        id: Long, endTime: Long, level: Int, totalQ: Int,
        correct: Int, wrongQuestions: List<WrongQuestion>,
        avgTime: Double, elapsed: Double
    ) {
        // The wrong questions are stored as one JSON array string, and an empty list becomes "[]".
        val wrongJson = JSONArray().also { arr ->
            wrongQuestions.forEach { arr.put(it.toJson()) }
        }.toString()
        sessionDao.finishSession(
            id = id, endTime = endTime, level = level, totalQ = totalQ,
            correct = correct, wrongJson = wrongJson,
            avgTime = avgTime, elapsed = elapsed
        )
    }

    suspend fun getRecentSessions(profileId: Long, limit: Int = 100) =
        sessionDao.getRecent(profileId, limit)

    suspend fun getTodaySessions(profileId: Long) = sessionDao.getToday(profileId)

    suspend fun getTodayBestLevel(profileId: Long): Int =
        sessionDao.getTodayBestLevel(profileId) ?: 0

    suspend fun getTodayCount(profileId: Long) = sessionDao.getTodayCount(profileId)

    // ─── WrongHistory ───

    private fun normalizeExpr(expr: String) =
        expr.replace(" ", "").replace("x", "\u00d7").replace("*", "\u00d7")

    /**
     * Appends one {ms, ts} sample and keeps only the newest MS_WINDOW_N entries, in insertion
     * order. A blank or unparsable input starts from an empty array, so anything in a broken
     * string is dropped. Example: 15 stored samples plus the new one make 16, start becomes 1, and
     * the oldest sample is discarded.
     */
    private fun appendMsSample(msJson: String, ms: Long, ts: Long): String {
        val arr = try { JSONArray(msJson.ifBlank { "[]" }) } catch (_: Exception) { JSONArray() }
        arr.put(JSONObject().apply { put("ms", ms); put("ts", ts) })
        val out = JSONArray()
        val start = max(0, arr.length() - MS_WINDOW_N)
        for (i in start until arr.length()) out.put(arr.getJSONObject(i))
        return out.toString()
    }

    /**
     * For an existing row, both counts go up by one and lastWrong is set to now. A new row starts
     * at 1 wrong out of 1. A timing sample is appended only when ms is given.
     */
    suspend fun recordWrong(profileId: Long, expr: String, ans: Int, qType: String, ms: Long? = null) {
        // Spaces are removed, and a lowercase x or * becomes ×. So "3 x 4" and "3*4" both become
        // "3×4" and update the same row.
        val normalized = normalizeExpr(expr)
        val now = System.currentTimeMillis()
        val existing = wrongDao.getByExpr(profileId, normalized)
        if (existing != null) {
            // Times are clamped into 0..MAX_VALID_MS, so a negative duration is stored as 0.
            val msJson = if (ms != null) appendMsSample(existing.msJson, ms.coerceIn(0, MAX_VALID_MS), now) else existing.msJson
            wrongDao.upsert(existing.copy(wrongCount = existing.wrongCount + 1, totalCount = existing.totalCount + 1, lastWrong = now, msJson = msJson))
        } else {
            val msJson = if (ms != null) appendMsSample("[]", ms.coerceIn(0, MAX_VALID_MS), now) else "[]"
            wrongDao.upsert(WrongHistory(profileId = profileId, expr = normalized, ans = ans, qType = qType, wrongCount = 1, totalCount = 1, lastWrong = now, msJson = msJson))
        }
    }

    /**
     * A correct answer raises only totalCount and leaves an existing lastWrong as it was. An
     * expression seen for the first time is still created with lastWrong set to now and wrongCount
     * 0.
     */
    suspend fun recordCorrect(profileId: Long, expr: String, ans: Int, qType: String, ms: Long? = null) {
        val normalized = normalizeExpr(expr)
        val now = System.currentTimeMillis()
        val existing = wrongDao.getByExpr(profileId, normalized)
        if (existing != null) {
            val msJson = if (ms != null) appendMsSample(existing.msJson, ms.coerceIn(0, MAX_VALID_MS), now) else existing.msJson
            wrongDao.upsert(existing.copy(totalCount = existing.totalCount + 1, msJson = msJson))
        } else {
            val msJson = if (ms != null) appendMsSample("[]", ms.coerceIn(0, MAX_VALID_MS), now) else "[]"
            wrongDao.upsert(WrongHistory(profileId = profileId, expr = normalized, ans = ans, qType = qType, wrongCount = 0, totalCount = 1, lastWrong = now, msJson = msJson))
        }
    }

    /**
     * Skips add to totalCount and refresh lastWrong. They never add a timing sample because no
     * answer time is passed in.
     */
    suspend fun recordSkipped(profileId: Long, expr: String, ans: Int, qType: String) {
        val normalized = normalizeExpr(expr)
        val now = System.currentTimeMillis()
        val existing = wrongDao.getByExpr(profileId, normalized)
        if (existing != null) {
            wrongDao.upsert(existing.copy(totalCount = existing.totalCount + 1, lastWrong = now))
        } else {
            // 新記錄：wrong_count 不加（跳過≠答錯），total_count=1
            wrongDao.upsert(WrongHistory(profileId = profileId, expr = normalized, ans = ans, qType = qType, wrongCount = 0, totalCount = 1, lastWrong = now, msJson = "[]"))
        }
    }

    // Rows of answers that were only ever right (wrong_count 0) are not wrong questions.
    suspend fun getTopWrong(profileId: Long) = wrongDao.getTopWrong(profileId).filter { it.wrongCount > 0 }

    suspend fun getWrongAboveRate(profileId: Long, threshold: Double, limit: Int = -1) =
        wrongDao.getWrongAboveRate(profileId, threshold, limit)

    suspend fun countWrongAboveRate(profileId: Long, threshold: Double, limit: Int = -1) =
        wrongDao.countWrongAboveRate(profileId, threshold)

    /** 清除所有本地進度資料（不含 Profile） */
    suspend fun clearAllLocalData() {
        sessionDao.clearAll()
        wrongDao.clearAll()
    }

    // ─── MasteryReport ───

    suspend fun getMasteryReport(
        profileId: Long,
        ageGroup: String? = null,
        level: Int? = null,
        limit: Int = -1,
    ): MasteryReport {
        // Each stored row becomes a MasteryRow with its samples parsed by msSamples. The limit
        // goes straight to the DAO.
        val rows = wrongDao.getAll(profileId, limit).map {
            MasteryRow(
                expr = it.expr,
                wrong = it.wrongCount,
                total = it.totalCount,
                msList = msSamples(it.msJson)
            )
        }
        // ageGroup and level are passed on unchanged, including when they are null.
        return buildMasteryReport(rows, ageGroup, level)
    }

    // ─── Smart Questions ───
    //
    // 日界線用 UTC+8。

    /** UTC+8 當日 YYYY-MM-DD。 */
    fun smartToday(nowMillis: Long = System.currentTimeMillis()): String =
        Instant.ofEpochMilli(nowMillis)
            .atZone(ZoneOffset.ofHours(8))
            .toLocalDate()
            .toString()

    /**
     * Maps each stored expression to how many times it was served on that day.
     */
    suspend fun getSmartServedMap(profileId: Long, day: String): Map<String, Int> =
        smartDao.getForDay(profileId, day).associate { it.expr to it.served }

    suspend fun bumpSmartServed(profileId: Long, day: String, expr: String) {
        val e = normalizeExpr(expr)
        // insertIfAbsent returns -1 when a row for this profile, day and expression already
        // exists, and only then is the counter bumped. The first serve of the day is recorded by
        // the insert alone.
        if (smartDao.insertIfAbsent(SmartQuestionDaily(profileId, day, e)) == -1L) smartDao.bumpServed(profileId, day, e)
    }

    /** 清除 day 以前的每日出題紀錄 */
    suspend fun pruneSmartDays(profileId: Long, day: String) =
        smartDao.clearOlderThan(profileId, day)

    /** 單次智慧抽題入口：拉 wrong_history + 當日已出題次數，呼叫 SmartQuestionGenerator.pick。
     *  抽中題目時遞增該題當日已出題次數。 */
    suspend fun pickSmartQuestion(
        profileId: Long,
        qType: String,
        ageGroup: String,
        day: String,
        rng: Random,
    ): SmartQuestionGenerator.PickResult {
        // History is keyed by the canonical expressions stored by the record methods.
        val historyByExpr = wrongDao.getAll(profileId).associateBy { it.expr }
        // The served counts are read before the pick, so the generator sees counts that leave out
        // the question it is about to choose.
        val servedMap = getSmartServedMap(profileId, day)
        val result = SmartQuestionGenerator.pick(qType, ageGroup, historyByExpr, servedMap, rng)
        // The day's count is raised only when the generator actually returned a question.
        result.question?.let { bumpSmartServed(profileId, day, it.expr) }
        return result
    }

    // ─── Sync Data Builders ───

    /** 取得本地整個錯題歷史給同步引擎上推用。ms_json 原字串帶上，不重解析。 */
    suspend fun getSyncWrongHistory(profileId: Long): List<org.json.JSONObject> =
        wrongDao.getAll(profileId).map { h ->
            org.json.JSONObject().apply {
                // ms_json is sent as the raw stored string, not as a nested array.
                put("expr", h.expr)
                put("ans", h.ans)
                put("q_type", h.qType)
                put("wrong_count", h.wrongCount)
                put("total_count", h.totalCount)
                put("last_wrong", h.lastWrong)
                put("ms_json", h.msJson)
            }
        }

    /** 取得本地遊戲結算給同步引擎上推用（僅 finished 狀態） */
    suspend fun getSyncGameSessions(profileId: Long): List<org.json.JSONObject> =
        sessionDao.getRecent(profileId).filter { it.status == "finished" }.map { s ->
            org.json.JSONObject().apply {
                put("q_type", s.qType)
                put("level_reached", s.levelReached)
                put("total_questions", s.totalQuestions)
                put("correct_count", s.correctCount)
                // wrong_questions is kept as a string in the session row and parsed back into a
                // JSON array here.
                put("wrong_questions", org.json.JSONArray(s.wrongQuestions))
                put("status", s.status)
                put("start_time", s.startTime)
                // A session without an end time is sent with 0.
                put("end_time", s.endTime ?: 0L)
            }
        }

    // ─── Cloud Merge (PULL) ───

    /** 合併雲端錯題歷史到本地（同表達式 last_wrong 新者勝，ms_json 一律合併），回傳影響筆數 */
    suspend fun mergeCloudWrongHistory(profileId: Long, cloud: List<CloudWrongHistory>): Int {
        if (cloud.isEmpty()) return 0
        val localMap = wrongDao.getAll(profileId).associateBy { it.expr }
        val toUpsert = mutableListOf<WrongHistory>()
        for (c in cloud) {
            // Cloud expressions are normalized so they match the local keys.
            val expr = normalizeExpr(c.expr)
            val local = localMap[expr]
            if (local == null) {
                toUpsert += WrongHistory(
                    profileId = profileId, expr = expr, ans = c.ans, qType = c.qType,
                    wrongCount = c.wrongCount, totalCount = c.totalCount,
                    lastWrong = c.lastWrong, msJson = mergeMsJson("[]", c.msJson),
                )
            } else {
                val merged = mergeMsJson(local.msJson, c.msJson)
                // A newer cloud lastWrong replaces the answer, type and both counts rather than
                // adding to them. Example: local lastWrong 100 with 3 wrong of 5, and cloud
                // lastWrong 200 with 1 wrong of 2, gives a row of 1 wrong of 2 with merged
                // samples. On a tie or an older cloud time, the local counts stay.
                if (c.lastWrong > local.lastWrong) {
                    toUpsert += local.copy(
                        ans = c.ans, qType = c.qType,
                        wrongCount = c.wrongCount, totalCount = c.totalCount,
                        lastWrong = c.lastWrong, msJson = merged,
                    )
                } else if (merged != local.msJson) {
                    // The row is rewritten only when the merged sample string differs from the
                    // stored one, so untouched rows don't count toward the returned total.
                    toUpsert += local.copy(msJson = merged)
                }
            }
        }
        if (toUpsert.isNotEmpty()) wrongDao.upsertAll(toUpsert)
        // The result counts both new rows and updated rows.
        return toUpsert.size
    }

    /** 合併雲端遊戲結算到本地（start_time 與本地相差 1 秒內視為已存在而略過），回傳新增筆數 */
    suspend fun mergeCloudGameSessions(profileId: Long, cloud: List<CloudGameSession>): Int {
        if (cloud.isEmpty()) return 0
        val localStarts = sessionDao.getAllStartTimes(profileId)
        // A cloud session is dropped when any local start time lies within 1000 ms of it. Example:
        // with a local start of 5000, a cloud start of 5800 is skipped and 6200 is inserted. The
        // sessions that are kept get status "done".
        val toInsert = cloud.filter { c ->
            localStarts.none { abs(it - c.startTime) <= 1000 }
        }.map { c ->
            GameSession(
                profileId = profileId, startTime = c.startTime, endTime = c.endTime,
                levelReached = c.level, totalQuestions = c.totalQuestions,
                correctCount = c.correctCount, wrongQuestions = c.wrongQuestions,
                avgTimePerQuestion = c.avgTimePerQuestion, sessionTotalTime = c.sessionTotalTime,
                status = "done", qType = c.qType,
            )
        }
        if (toInsert.isNotEmpty()) sessionDao.insertAll(toInsert)
        return toInsert.size
    }

    /** 合併兩組反應時間 JSON（以 ts 去重，同 ts 取 ms 大、保留最近 N=15 筆）。
     *  任一方 parse 失敗時以已成功者為準、雙方皆失敗回 "[]"。 */
    private fun mergeMsJson(localJson: String, cloudJson: String): String {
        // Samples are keyed by ts. When both sides hold the same ts, the larger ms wins. An entry
        // missing ts or ms reads it as 0.
        val byTs = mutableMapOf<Long, Long>() // ts → ms
        for (json in listOf(localJson, cloudJson)) {
            // A side that fails to parse is skipped instead of aborting the merge. If both sides
            // fail, the map stays empty and the result is "[]".
            val arr = try { JSONArray(json.ifBlank { "[]" }) } catch (_: Exception) { continue }
            for (i in 0 until arr.length()) {
                // Array elements that are not JSON objects are ignored.
                val s = arr.optJSONObject(i) ?: continue
                val ts = s.optLong("ts", 0)
                val ms = s.optLong("ms", 0)
                val existing = byTs[ts]
                if (existing == null || ms >= existing) byTs[ts] = ms
            }
        }
        // Entries are sorted by ascending ts and cut to the last MS_WINDOW_N, so the newest
        // samples survive. Example: local [{ms 800, ts 100}] and cloud [{ms 900, ts 100}, {ms 500,
        // ts 200}] give [{ms 900, ts 100}, {ms 500, ts 200}].
        val sorted = byTs.entries
            .map { it.value to it.key }
            .sortedBy { it.second }
            .takeLast(MS_WINDOW_N)
        return JSONArray().apply {
            for ((ms, ts) in sorted) put(JSONObject().apply { put("ms", ms); put("ts", ts) })
        }.toString()
    }

    companion object {
        /**
         * The sample window size is shared by appendMsSample and mergeMsJson.
         */
        const val MS_WINDOW_N = 15
    }

    // ─── WrongQuestion ───

    data class WrongQuestion(
        val expr: String,
        val correct: Int,
        val yours: String,
        val type: String,
        val ms: Long = 0
    ) {
        fun toJson(): JSONObject {
            val obj = JSONObject()
            obj.put("expr", expr)
            obj.put("correct", correct)
            obj.put("yours", yours)
            obj.put("type", type)
            // ms is written only when it is positive, so the default of 0 leaves the key out
            // entirely.
            if (ms > 0) obj.put("ms", ms)
            return obj
        }
    }
}
