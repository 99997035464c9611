/*
 * Loads report data, optionally for one profile, and maps it into a ReportResult with today's
 * totals, a per-day week list, the most-missed expressions and mastery counts. Failures split four
 * ways. A 401 marks unauthorized. A reply that is not 200, or not ok, carries vip_expired and the
 * server error. A malformed body gives 数据解析失败, and transport errors become 网络错误.
 */
package com.dorberix.net

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

/** 拉取报告数据（profileId > 0 时按档案筛选）。401 → unauthorized。 */
internal suspend fun getReportDataTask(profileId: Int, api: ApiClient): ReportResult = with(api) {
    return try {
        // A profileId of 0 or below leaves out profile_id, so -1 and 0 both request the bare path.
        val path = if (profileId > 0) {
            "$baseUrl/api/report/data?profile_id=$profileId"
        } else {
            "$baseUrl/api/report/data"
        }
        val req = Request.Builder()
            .url(path)
            .header("Authorization", "Bearer $authToken")
            .get()
            .build()
        // Every later return happens inside use, so the response is closed on every branch.
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) {
                // Returns before the body is read.
                return ReportResult(error = notifyAuthExpired(), unauthorized = true)
            }
            val json = parseJsonObject(resp.body?.string())
            // A non-200 status and ok=false both land here. vip_expired is still read so callers
            // can tell a lapsed membership from other failures.
            if (resp.code != 200 || !json.optBoolean("ok", false)) {
                // ok defaults to false, so a 200 reply with no ok field also counts as a failure.
                return ReportResult(
                    vipExpired = json.optBoolean("vip_expired", false),
                    error = json.optString("error", "加载失败"),
                )
            }
            // This inner try keeps parse failures (logged, "数据解析失败") apart from transport failures
            // in the outer catch.
            try {
                // A missing "today" object becomes an empty one, so every count reads 0 and
                // accuracy and minutes read 0.0.
                val todayObj = json.optJSONObject("today") ?: JSONObject()
                val today = ReportToday(
                    cnt = todayObj.optInt("cnt"),
                    questions = todayObj.optInt("questions"),
                    correct = todayObj.optInt("correct"),
                    wrong = todayObj.optInt("wrong"),
                    accuracy = todayObj.optDouble("accuracy", 0.0),
                    minutes = todayObj.optDouble("minutes", 0.0),
                )

                // A missing week array leaves the list empty. A day's missing fields read as an
                // empty date, 0 questions and 0.0 accuracy.
                val weekArr = json.optJSONArray("week")
                val week = mutableListOf<ReportDay>()
                if (weekArr != null) {
                    for (i in 0 until weekArr.length()) {
                        // A non-object element throws here, and the whole report goes to the
                        // parse-failure branch.
                        val d = weekArr.getJSONObject(i)
                        week.add(
                            ReportDay(
                                date = d.optString("date"),
                                questions = d.optInt("questions"),
                                accuracy = d.optDouble("accuracy", 0.0),
                            )
                        )
                    }
                }

                // Each wrong entry keeps only expr and wrong_count. Missing values give an empty
                // expr and a count of 0.
                val wrongArr = json.optJSONArray("wrong")
                val weakPoints = mutableListOf<ReportWrong>()
                if (wrongArr != null) {
                    for (i in 0 until wrongArr.length()) {
                        // A non-object entry here also fails the whole report, not just this list.
                        val w = wrongArr.getJSONObject(i)
                        weakPoints.add(
                            ReportWrong(
                                expr = w.optString("expr"),
                                wrongCount = w.optInt("wrong_count"),
                            )
                        )
                    }
                }

                // A missing mastery object counts every state as 0.
                val masteryObj = json.optJSONObject("mastery") ?: JSONObject()
                // Only array lengths are used. A key that is missing or not an array counts as 0.
                // For example, "master": [3, 7, 9] gives 3.
                fun stateCount(key: String): Int {
                    val arr = masteryObj.optJSONArray(key)
                    return arr?.length() ?: 0
                }
                // Example: mastery {"master":[1,2],"novice":[5]} gives master 2, novice 1 and 0
                // for the other four states.
                val mastery = ReportMastery(
                    master = stateCount("master"),
                    fluent = stateCount("fluent"),
                    average = stateCount("average"),
                    rusty = stateCount("rusty"),
                    novice = stateCount("novice"),
                    insufficient = stateCount("insufficient"),
                )

                // profile_name falls back to an empty string when absent.
                ReportResult(
                    ok = true,
                    profileName = json.optString("profile_name", ""),
                    today = today,
                    week = week,
                    wrong = weakPoints,
                    mastery = mastery,
                )
            } catch (e: Exception) {
                // Logs under the ApiClient tag with only the exception message, with no stack
                // trace.
                Log.w("ApiClient", "报告解析失败: ${e.message}")
                ReportResult(error = "数据解析失败")
            }
        }
    } catch (e: Exception) {
        // This catches failures from execute and from reading the body. A 401 has already returned
        // before this point.
        ReportResult(error = "网络错误: ${e.message}")
    }
}
