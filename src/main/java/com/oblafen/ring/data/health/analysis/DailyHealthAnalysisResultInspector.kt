/*
 * Runs read-only checks on a stored analysis result JSON string, and the reuse policy combines
 * several of them. Each public method parses the string again through parseObject. For malformed
 * text or a root that is not an object, that gives null, and every check then returns false.
 * Version checks compare exact strings, while the collection checks compare as sets or maps, so
 * order and duplicates do not matter.
 */
package com.oblafen.ring.data.health.analysis

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object DailyHealthAnalysisResultInspector {

    fun hasCurrentContentVersion(resultJson: String): Boolean =
        parseObject(resultJson)
            ?.get("content_version")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString == "1.1.0"

    fun hasCurrentScoringRuleVersion(resultJson: String): Boolean =
        parseObject(resultJson)
            ?.get("scoring_rule_version")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString == "2.8"

    /**
     * Compact means both the summary and suggestion arrays exist, each holds at most one item
     * after normalization, and at least one of them holds an item. For example, summary ["", "Rest
     * more"] with suggestion [] leaves one summary item and no suggestion, so the result is true.
     * Two non-empty suggestions give false.
     */
    fun hasCompactAdvice(resultJson: String): Boolean {
        val root = parseObject(resultJson) ?: return false
        val summary = root.get("summary")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?: return false
        val suggestion = root.get("suggestion")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?: return false
        val summaryItems = summary.mapNotNull { item ->
            normalizedAnalysisAdviceText(item.takeIf { it.isJsonPrimitive }?.asString)
        }
        val suggestionItems = suggestion.mapNotNull { item ->
            normalizedAnalysisAdviceText(item.takeIf { it.isJsonPrimitive }?.asString)
        }
        return summaryItems.size <= 1 &&
            suggestionItems.size <= 1 &&
            (summaryItems.isNotEmpty() || suggestionItems.isNotEmpty())
    }

    fun hasComparison(resultJson: String): Boolean =
        parseObject(resultJson)?.has("comparison") == true

    fun hasComparisonPreviousScore(resultJson: String, expectedPreviousScore: Int?): Boolean {
        val root = parseObject(resultJson) ?: return false
        val comparison = root.get("comparison")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: return false
        val previousElement = comparison.get("previous_score") ?: return false
        // A null expectation needs an explicit JSON null here, because an absent previous_score
        // has already returned false above.
        if (expectedPreviousScore == null) return previousElement.isJsonNull
        // A value that cannot be read as an int yields null, which never equals a non-null
        // expectation.
        return runCatching { previousElement.asInt }.getOrNull() == expectedPreviousScore
    }

    fun hasRequestedLanguageTag(resultJson: String, expectedLanguageTag: String): Boolean =
        parseObject(resultJson)
            ?.get("rule_content")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("requested_language_tag")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString == expectedLanguageTag

    fun hasMatchedRuleKeys(resultJson: String, expectedRuleKeys: Set<String>): Boolean {
        val rules = parseObject(resultJson)
            ?.get("matched_rules")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?: return false
        // Items that are not primitives are dropped before comparing, so an empty array matches an
        // empty expected set.
        return rules.mapNotNull { item ->
            item.takeIf { it.isJsonPrimitive }?.asString
        }.toSet() == expectedRuleKeys
    }

    fun hasContentVersions(resultJson: String, expectedVersions: Set<String>): Boolean {
        val versions = parseObject(resultJson)
            ?.get("rule_content")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get("content_versions")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?: return false
        return versions.mapNotNull { item ->
            item.takeIf { it.isJsonPrimitive }?.asString
        }.toSet() == expectedVersions
    }

    fun hasComponentScores(resultJson: String, expected: Map<String, Int>): Boolean {
        val metrics = parseObject(resultJson)
            ?.get("metrics")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: return false
        // Entries whose value cannot be read as an int are dropped, so metrics
        // {"sleep":80,"trend":{}} compare as {sleep=80}. Extra or missing keys still make the maps
        // unequal.
        val actual = metrics.entrySet().mapNotNull { (key, value) ->
            runCatching { key to value.asInt }.getOrNull()
        }.toMap()
        return actual == expected
    }

    private fun parseObject(value: String): JsonObject? =
        runCatching {
            JsonParser.parseString(value).takeIf { it.isJsonObject }?.asJsonObject
        }.getOrNull()
}
