package com.oblafen.ring.ui

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.health.analysis.LocalizedAnalysisText
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.ui.common.HealthMetric

import org.json.JSONObject

/**
 * Marks a summary or suggestion that was missing, blank or unparsable, so the UI can tell it apart
 * from real text.
 */
const val NO_ANALYSIS_RESULT_SENTINEL = "__no_analysis__"
/**
 * Comparison text equal to this placeholder is treated as absent, so the summary text shows
 * instead.
 */
private const val NO_COMPARISON_PLACEHOLDER = "暂无前日对比数据"

fun buildHomeAiHealthAnalysis(
    analyses: List<DailyAnalysisEntity>,
    deviceId: String
): HomeAiHealthAnalysisUiState {
    // Uses only the given analyses; no fallback list is consulted.
    return buildHomeAiHealthAnalysis(analyses, emptyList(), fallbackAllowed = false, deviceId)
}

// Localized texts, when present, take precedence over the texts parsed from the result JSON.
private fun buildHomeAiHealthAnalysis(
    summary: DailyAnalysisEntity?,
    localizedText: LocalizedAnalysisText? = null
): HomeAiHealthAnalysisUiState {
    if (summary == null) return HomeAiHealthAnalysisUiState()
    val score = summary.score.coerceIn(0, 100)
    val (summaryText, suggestionText) = parseAnalysisResult(summary.resultJson)
    return HomeAiHealthAnalysisUiState(
        score = score,
        date = summary.analysisDate,
        scoreStars = (score / 20).coerceIn(0, 5),
        status = healthStatusText(summary.status),
        summary = localizedText?.comparison
            ?: localizedText?.summary
            ?: comparisonText(summary.resultJson)
            ?: summaryText,
        suggestion = localizedText?.suggestion ?: suggestionText,
        metrics = parseHomeAiMetrics(summary.resultJson)
    )
}

fun buildHomeAiHealthAnalysis(
    yesterdayAnalyses: List<DailyAnalysisEntity>,
    fallbackAnalyses: List<DailyAnalysisEntity>,
    fallbackAllowed: Boolean,
    deviceId: String
): HomeAiHealthAnalysisUiState {
    // Fallback analyses are searched only when allowed and the yesterday list yields no health
    // summary; with neither, the empty state is returned.
    val summary = selectHomeHealthSummaryAnalysis(yesterdayAnalyses, deviceId)
        ?: fallbackAnalyses.takeIf { fallbackAllowed }?.let { selectHomeHealthSummaryAnalysis(it, deviceId) }
        ?: return HomeAiHealthAnalysisUiState()
    // Clamped before deriving stars: 100 gives 5, 99 gives 4, 19 gives 0.
    val score = summary.score.coerceIn(0, 100)
    val (summaryText, suggestionText) = parseAnalysisResult(summary.resultJson)
    return HomeAiHealthAnalysisUiState(
        score = score,
        date = summary.analysisDate,
        scoreStars = (score / 20).coerceIn(0, 5),
        status = healthStatusText(summary.status),
        summary = comparisonText(summary.resultJson) ?: summaryText,
        suggestion = suggestionText,
        metrics = parseHomeAiMetrics(summary.resultJson)
    )
}

internal fun defaultHomeAiMetrics(): List<HealthMetric> {
    return listOf(
        HealthMetric(title = "sleep", value = "--"),
        HealthMetric(title = "activity", value = "--"),
        HealthMetric(title = "heart_rate", value = "--")
    )
}

private fun parseHomeAiMetrics(resultJson: String): List<HealthMetric> {
    return runCatching {
        // A missing "metrics" object leaves every value as "--"; malformed JSON returns the
        // defaults.
        val metricsJson = JSONObject(resultJson).optJSONObject("metrics")
        // Values are clamped to 0..100; absent or non-integer entries stay "--".
        defaultHomeAiMetrics().map { metric ->
            val value = when (metric.title) {
                "sleep" -> metricsJson?.optIntOrNull("sleep")
                "activity" -> metricsJson?.optIntOrNull("activity")
                "heart_rate" -> metricsJson?.optIntOrNull("heart_rate")
                else -> null
            }?.coerceIn(0, 100)?.toString() ?: "--"
            metric.copy(value = value)
        }
    }.getOrDefault(defaultHomeAiMetrics())
}

private fun JSONObject.optIntOrNull(key: String): Int? {
    return if (has(key) && !isNull(key)) {
        // Numbers are truncated (72.9 gives 72); numeric strings are parsed, and other types give
        // null.
        when (val value = opt(key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    } else {
        null
    }
}

// Prefers analyses for the given device (or device-less ones), then picks the latest health summary.
private fun selectHomeHealthSummaryAnalysis(
    analyses: List<DailyAnalysisEntity>,
    deviceId: String
): DailyAnalysisEntity? {
    // If no analysis matches the device or is device-less, all analyses are used, including other
    // devices' ones.
    val scopedAnalyses = analyses
        .filter { it.deviceId == null || it.deviceId == deviceId }
        .ifEmpty { analyses }
    // Ordering uses updatedAt, then createdAt, then 0; on equal timestamps the first in list order
    // wins.
    return scopedAnalyses
        .filter { it.metricType.equals("health_summary", ignoreCase = true) }
        .maxByOrNull { it.updatedAt ?: it.createdAt ?: 0L }
}

private fun logHomeAiAnalysisCandidates(
    deviceId: String,
    fallbackAllowed: Boolean,
    yesterdayAnalyses: List<DailyAnalysisEntity>,
    fallbackAnalyses: List<DailyAnalysisEntity>
) {
    val selected = selectHomeHealthSummaryAnalysis(yesterdayAnalyses, deviceId)
        ?: fallbackAnalyses.takeIf { fallbackAllowed }?.let { selectHomeHealthSummaryAnalysis(it, deviceId) }
    AppLogger.d(
        "MainViewModel",
        "home AI candidates: device=$deviceId, fallbackAllowed=$fallbackAllowed, yesterday=${summarizeHomeAiCandidates(yesterdayAnalyses)}, fallback=${summarizeHomeAiCandidates(fallbackAnalyses)}, selected=${selected?.analysisDate}/${selected?.metricType}/score=${selected?.score}/device=${selected?.deviceId}"
    )
}

private fun summarizeHomeAiCandidates(analyses: List<DailyAnalysisEntity>): String {
    if (analyses.isEmpty()) return "empty"
    return analyses
        .groupingBy { "${it.analysisDate}:${it.metricType}:${it.deviceId ?: "null"}" }
        .eachCount()
        .entries
        .joinToString(prefix = "[", postfix = "]") { "${it.key} x${it.value}" }
}

/**
 * Null for invalid JSON, a missing or blank text, or the placeholder.
 */
private fun comparisonText(resultJson: String): String? {
    return runCatching {
        JSONObject(resultJson)
            .optJSONObject("comparison")
            ?.optString("text")
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != NO_COMPARISON_PLACEHOLDER }
    }.getOrNull()
}

private fun parseAnalysisResult(resultJson: String): Pair<String, String> {
    return runCatching {
        val json = JSONObject(resultJson)
        val summary = json.firstText("summary") ?: NO_ANALYSIS_RESULT_SENTINEL
        val suggestion = json.firstText("suggestion") ?: NO_ANALYSIS_RESULT_SENTINEL
        summary to suggestion
    }.getOrElse {
        NO_ANALYSIS_RESULT_SENTINEL to NO_ANALYSIS_RESULT_SENTINEL
    }
}

private fun JSONObject.firstText(key: String): String? {
    // An array yields its first non-blank element; if all are blank, the plain-string form is not
    // tried.
    optJSONArray(key)?.let { array ->
        for (index in 0 until array.length()) {
            array.optString(index).trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }
    return optString(key).trim().takeIf { it.isNotEmpty() }
}

private fun healthStatusText(status: String): String {
    // Matching ignores case; any other status becomes an empty string.
    return when (status.lowercase()) {
        "excellent" -> "excellent"
        "good" -> "good"
        "attention" -> "attention"
        "warning" -> "warning"
        else -> ""
    }
}
