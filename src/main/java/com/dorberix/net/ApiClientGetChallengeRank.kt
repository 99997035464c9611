/*
 * Loads the challenge leaderboard, optionally for one profile, and maps the JSON reply into a
 * RankResult: the top list, the caller's best run, their rank, mode and band. A 401 or any other
 * status besides 200 returns early with an error. Any exception, including a malformed top entry,
 * becomes an error result.
 */
package com.dorberix.net

import okhttp3.Request

/** 拉取闯关榜单。401 → unauthorized=true。 */
internal suspend fun getChallengeRankTask(profileId: Int, api: ApiClient): RankResult = with(api) {
    return try {
        // A profileId of 0 or below drops the profile_id query parameter entirely.
        val path = if (profileId > 0) {
            "$baseUrl/api/challenge/rank?profile_id=$profileId"
        } else {
            "$baseUrl/api/challenge/rank"
        }
        val req = Request.Builder()
            .url(path)
            .header("Authorization", "Bearer $authToken")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) {
                // This non-local return leaves the function from inside use, which still closes
                // the response. The body is never read.
                return RankResult(error = notifyAuthExpired(), unauthorized = true)
            }
            val json = parseJsonObject(resp.body?.string())
            // Any status other than 200 and 401 ends here, with the server's error text or 加载失败.
            if (resp.code != 200) {
                return RankResult(error = json.optString("error", "加载失败"))
            }
            // Fields missing from an entry fall back to 0 or an empty string. For example,
            // {"rank":2} gives nickname "" and score 0.
            val top = mutableListOf<RankEntry>()
            json.optJSONArray("top")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // getJSONObject throws on a non-object entry. The outer catch then fails the
                    // whole result, with no partial list.
                    val e = arr.getJSONObject(i)
                    top.add(
                        RankEntry(
                            rank = e.optInt("rank"),
                            nickname = e.optString("nickname"),
                            score = e.optInt("score"),
                            cleared = e.optInt("cleared"),
                            qType = e.optString("q_type"),
                        )
                    )
                }
            }
            var mine: RankMine? = null
            // A missing or JSON-null my_best leaves mine null. An empty or absent at becomes null
            // rather than an empty string.
            json.optJSONObject("my_best")?.let { b ->
                val at = b.optString("at")
                mine = RankMine(
                    cleared = b.optInt("cleared"),
                    score = b.optInt("score"),
                    qType = b.optString("q_type"),
                    at = if (at.isEmpty()) null else at,
                )
            }
            // A plain optInt would turn a missing or JSON-null my_rank into 0. The has/isNull
            // check keeps "no rank" as null.
            val myRank = if (json.has("my_rank") && !json.isNull("my_rank")) {
                json.optInt("my_rank")
            } else null

            // A missing mode reads as need_confirm, and an empty or absent band reads as null.
            RankResult(
                ok = true,
                mode = json.optString("mode", "need_confirm"),
                top = top,
                myBest = mine,
                myRank = myRank,
                band = json.optString("band").ifEmpty { null },
            )
        }
    } catch (e: Exception) {
        // The raw exception message is used with no prefix. "网络错误" is used only when the message
        // is null.
        RankResult(error = e.message ?: "网络错误")
    }
}
