/*
 * Produces a daily sleep analysis. It builds a metric snapshot for the user, device and date, then
 * matches it against the "sleep" rules of the rule engine. It turns the snapshot into a 0–100
 * score and a status label, and writes both with a JSON report into one DailyAnalysisEntity
 * through the DAO. Data flows one way through the private helpers. The class holds no state of its
 * own beyond its three collaborators.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.health.engine.RuleEngine
import com.oblafen.ring.data.health.snapshot.SleepSnapshotBuilder
import com.oblafen.ring.data.local.dao.DailyAnalysisDao
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class HealthAnalyzer(
    private val ruleEngine: RuleEngine,
    private val sleepSnapshotBuilder: SleepSnapshotBuilder,
    private val dailyAnalysisDao: DailyAnalysisDao
) {
    /**
     * Runs on the IO dispatcher and stores one sleep row per call; uploadStatus is always 0 here.
     */
    suspend fun analyzeSleep(userId: String, userIdLong: Long, dateKey: String, deviceId: String?) {
        withContext(Dispatchers.IO) {
            // A null deviceId is passed to the snapshot builder as an empty string, but the entity
            // still stores the original null.
            val snapshot = sleepSnapshotBuilder.build(userIdLong, deviceId ?: "", dateKey)
            val matchedRules = ruleEngine.evaluate(snapshot, "sleep")
            val score = calculateSleepScore(snapshot)
            val status = determineStatus(score)
            // The report takes its advice text from the matched rules and its raw figures from the
            // same snapshot used for the score, so both describe one moment's data.
            val resultJson = buildResultJson("sleep", matchedRules, snapshot)
            val entity = DailyAnalysisEntity(
                userId = userId,
                deviceId = deviceId,
                metricType = "sleep",
                analysisDate = dateKey,
                score = score,
                status = status,
                resultJson = resultJson,
                uploadStatus = 0,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
            dailyAnalysisDao.insert(entity)
        }
    }
    
    // Score out of 100 from total duration, deep-sleep ratio, awake ratio and a bonus for 5+ hours.
    private fun calculateSleepScore(snapshot: Map<String, Any>): Int {
        // Values stored under another numeric type, such as Long, fail the safe cast and count as
        // 0.
        val sleepMinutes = (snapshot["sleep_minutes"] as? Int) ?: 0
        val deepMinutes = (snapshot["deep_minutes"] as? Int) ?: 0
        val awakeMinutes = (snapshot["awake_minutes"] as? Int) ?: 0
        
        // Returning early avoids dividing by zero in the ratios below.
        if (sleepMinutes == 0) return 0
        
        var score = 0
        
        // Seven hours in bed (420 min) falls in the top band for 30 points. Over eight hours gets
        // 25, and under two hours gets nothing.
        score += when {
            sleepMinutes in 360..480 -> 30
            sleepMinutes > 480 -> 25
            sleepMinutes in 240..359 -> 15
            sleepMinutes in 120..239 -> 10
            else -> 0
        }
        
        // With 420 min total and 105 min deep, the ratio is 0.25, worth 30 points.
        val deepRatio = deepMinutes.toDouble() / sleepMinutes
        score += when {
            deepRatio >= 0.25 -> 30
            deepRatio >= 0.15 -> 20
            else -> 10
        }
        
        val awakeRatio = awakeMinutes.toDouble() / sleepMinutes
        // With 21 min awake out of 420, the ratio is 0.05, worth 25 points. Together with the
        // 15-point bonus, that example reaches the maximum of 100.
        score += when {
            awakeRatio < 0.1 -> 25
            awakeRatio < 0.2 -> 15
            else -> 5
        }
        
        score += when {
            sleepMinutes >= 300 -> 15
            else -> 0
        }
        
        // The four parts sum to between 15 and 100 when sleepMinutes is positive, so the clamp
        // keeps the result within the stated range.
        return score.coerceIn(0, 100)
    }
    
    private fun determineStatus(score: Int): String {
        // The thresholds are checked from highest down, so a score of 75 yields "good" and 39
        // yields "warning".
        return when {
            score >= 80 -> "excellent"
            score >= 60 -> "good"
            score >= 40 -> "attention"
            else -> "warning"
        }
    }
    
    private fun buildResultJson(metricType: String, matchedRules: List<HealthRuleConfigEntity>, snapshot: Map<String, Any>): String {
        val result = JSONObject()
        result.put("metric", metricType)
        val rules = JSONArray()
        // Rule keys keep the order that the rule engine returned them in.
        for (r in matchedRules) rules.put(r.ruleKey)
        result.put("matched_rules", rules)
        
        val summary = JSONArray()
        for (r in matchedRules) {
            try {
                // If a rule's adviceJson does not parse, only that rule is skipped. The exception
                // is swallowed, so the rest of the report is still built.
                val advice = JSONObject(r.adviceJson)
                val summaryItems = advice.optJSONArray("summary")
                if (summaryItems != null) {
                    for (i in 0 until summaryItems.length()) {
                        // optString turns non-string array entries into their text form instead of
                        // dropping them.
                        summary.put(summaryItems.optString(i))
                    }
                }
            } catch (e: Exception) {}
        }
        result.put("summary", summary)
        
        val suggestion = JSONArray()
        for (r in matchedRules) {
            try {
                // adviceJson is parsed a second time here, so each rule's suggestions line up with
                // its summaries in the same rule order.
                val advice = JSONObject(r.adviceJson)
                val suggestionItems = advice.optJSONArray("suggestion")
                if (suggestionItems != null) {
                    for (i in 0 until suggestionItems.length()) {
                        suggestion.put(suggestionItems.optString(i))
                    }
                }
            } catch (e: Exception) {}
        }
        result.put("suggestion", suggestion)
        
        val metrics = JSONObject()
        // Every snapshot entry is copied under its own key, so the report keeps the exact figures
        // the score was computed from.
        for ((k, v) in snapshot) metrics.put(k, v)
        result.put("metrics", metrics)
        
        return result.toString()
    }
}
