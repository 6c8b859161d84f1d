/*
 * Builds the JSON result strings for daily health analysis: one per-metric result from matched
 * rules, one overall summary that reuses the stored per-metric results, and an overall result for
 * when data is insufficient. In the per-metric path, each matched rule is resolved to localized
 * content and its advice JSON is split into summary and suggestion candidate pools. One candidate
 * is picked at random from each pool, with a threshold-based fallback text when a pool is empty.
 * The overall path re-parses each metric's result and pools their texts, favouring metrics named
 * by the score cap reasons. It then merges their rule-content metadata and adds a day-over-day
 * score comparison.
 */
package com.oblafen.ring.data.health.analysis

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity

class DailyHealthAnalysisResultBuilder(
    private val contentResolver: HealthRuleContentResolver,
) {

    fun metricResultJson(
        source: DailyHealthMetricSource,
        matchedRules: List<HealthRuleConfigEntity>,
        languageTag: String,
        generatedAt: Long,
    ): String {
        // Both maps are keyed by the cleaned text, so identical text from several rules or fields
        // becomes one candidate; insertion order follows rule order.
        val summaries = LinkedHashMap<String, Candidate>()
        val suggestions = LinkedHashMap<String, Candidate>()
        // Holds one resolved content per matched rule, duplicates included, so rule_count in
        // rule_content equals matchedRules.size.
        val resolvedRules = ArrayList<HealthRuleContent>(matchedRules.size)

        // The first rule that yields a given text keeps it because of putIfAbsent.
        matchedRules.forEach { rule ->
            val content = contentResolver.resolve(rule, languageTag)
            resolvedRules.add(content)
            collectAdvice(rule.ruleKey, content.adviceJson, summaries, suggestions)
        }

        // The fallback pair is resolved before the pools are checked, but it is used only for a
        // pool that ended up empty; either side may still be null if no fallback text resolves.
        val fallback = fallbackCandidates(source.metric, source.snapshot, languageTag)
        val summary = summaries.values.randomOrNull() ?: fallback.first
        val suggestion = suggestions.values.randomOrNull() ?: fallback.second

        return JsonObject().apply {
            addProperty("metric", source.metric.rawValue)
            addProperty("content_version", "1.1.0")
            addProperty("scoring_rule_version", "2.8")
            add("matched_rules", toJsonArray(matchedRules.map { it.ruleKey }))
            add("summary", toSingleJsonArray(summary?.text))
            add("suggestion", toSingleJsonArray(suggestion?.text))
            add("selected_content", selectedContent(summary, suggestion))
            add("metrics", toJsonObject(source.snapshot))
            add("rule_content", ruleContentMeta(languageTag, resolvedRules))
            addProperty("source_updated_at", source.sourceUpdatedAt)
            addProperty("generated_at", generatedAt)
        }.toString()
    }

    fun overallResultJson(
        analyses: List<DailyAnalysisEntity>,
        scoreResult: DailyHealthOverallScoreResult,
        previousScore: Int?,
        sourceUpdatedAt: Long,
        generatedAt: Long,
    ): String {
        val summaries = LinkedHashMap<String, Candidate>()
        val suggestions = LinkedHashMap<String, Candidate>()
        val componentScores = JsonObject()
        val components = JsonArray()
        // Each analysis's resultJson is expected to be an object shaped like metricResultJson
        // output; unparsable or non-object results are skipped entirely, including their score.
        analyses.forEach { analysis ->
            val result = parseObject(analysis.resultJson) ?: return@forEach
            // The per-metric selected_content reference is attached to every text in that metric's
            // array, not only the one that was picked.
            val selectedContent = result.get("selected_content")
                ?.takeIf(JsonElement::isJsonObject)
                ?.asJsonObject
            addComponentCandidates(
                element = result.get("summary"),
                reference = selectedContent?.get("summary"),
                metricType = analysis.metricType,
                target = summaries,
            )
            addComponentCandidates(
                element = result.get("suggestion"),
                reference = selectedContent?.get("suggestion"),
                metricType = analysis.metricType,
                target = suggestions,
            )
            // JsonObject replaces an existing member, so if two analyses share a metricType the
            // later score wins.
            componentScores.addProperty(analysis.metricType, analysis.score)
            // Only results with an object rule_content become components, which lets
            // overallRuleContentMeta read rule_content as an object without checks.
            result.get("rule_content")?.takeIf(JsonElement::isJsonObject)?.let { ruleContent ->
                components.add(
                    JsonObject().apply {
                        addProperty("metric_type", analysis.metricType)
                        add("rule_content", ruleContent.deepCopy())
                    },
                )
            }
        }
        // Narrows selection to metrics that caused the cap; if none of the pooled candidates
        // belong to those metrics, the whole pool is used instead. Example: cap reason
        // blood_oxygen_35 with only sleep texts available falls back to the sleep texts. Unlike
        // the per-metric path there is no fallback text, so an empty pool yields a null pick.
        val priorityMetrics = capPriorityMetrics(scoreResult)
        val summaryPool = summaries.values.filter { it.metricType in priorityMetrics }.ifEmpty { summaries.values.toList() }
        val suggestionPool = suggestions.values.filter { it.metricType in priorityMetrics }.ifEmpty { suggestions.values.toList() }
        val summary = summaryPool.randomOrNull()
        val suggestion = suggestionPool.randomOrNull()

        return JsonObject().apply {
            addProperty("metric", HEALTH_SUMMARY_METRIC)
            addProperty("content_version", "1.1.0")
            addProperty("scoring_rule_version", "2.8")
            add("summary", toSingleJsonArray(summary?.text))
            add("suggestion", toSingleJsonArray(suggestion?.text))
            add("selected_content", selectedContent(summary, suggestion))
            add("metrics", componentScores)
            add("missing_metrics", toJsonArray(scoreResult.missingMetrics))
            addProperty("valid_metric_count", scoreResult.validMetricCount)
            addProperty("valid_weight", scoreResult.validWeight)
            addProperty("data_completeness", scoreResult.validWeight)
            addProperty("raw_weighted_score", scoreResult.rawWeightedScore)
            addProperty("score_cap", scoreResult.scoreCap)
            add("cap_reasons", toJsonArray(scoreResult.capReasons))
            addProperty("final_score", scoreResult.finalScore)
            add("comparison", comparison(scoreResult.finalScore, previousScore))
            add("rule_content", overallRuleContentMeta(components))
            addProperty("source_updated_at", sourceUpdatedAt)
            addProperty("generated_at", generatedAt)
        }.toString()
    }

    fun overallInsufficientResultJson(
        analyses: List<DailyAnalysisEntity>,
        sourceUpdatedAt: Long,
        generatedAt: Long,
    ): String {
        // Analyses whose metricType matches no DailyHealthScoreMetric rawValue are dropped before
        // coverage is computed; with duplicate metric types, toMap keeps the last score.
        val coverage = DailyHealthV2ScoreCalculator.overallCoverage(
            analyses.mapNotNull { analysis ->
                DailyHealthScoreMetric.entries.firstOrNull { it.rawValue == analysis.metricType }
                    ?.let { metric -> metric to analysis.score }
            }.toMap(),
        )
        return JsonObject().apply {
            addProperty("metric", HEALTH_SUMMARY_METRIC)
            addProperty("content_version", "1.1.0")
            addProperty("scoring_rule_version", "2.8")
            add("summary", JsonArray())
            add("suggestion", JsonArray())
            add("metrics", toJsonObject(coverage.componentScores))
            add("missing_metrics", toJsonArray(coverage.missingMetrics))
            addProperty("valid_metric_count", coverage.validMetricCount)
            addProperty("valid_weight", coverage.validWeight)
            addProperty("data_completeness", coverage.validWeight)
            // The score fields are written as explicit JSON nulls rather than left out, so readers
            // find the same keys as in the scored overall result.
            add("raw_weighted_score", JsonNull.INSTANCE)
            add("score_cap", JsonNull.INSTANCE)
            add("cap_reasons", JsonArray())
            add("final_score", JsonNull.INSTANCE)
            addProperty("source_updated_at", sourceUpdatedAt)
            addProperty("generated_at", generatedAt)
        }.toString()
    }

    private fun collectAdvice(
        ruleKey: String,
        adviceJson: String,
        summaries: MutableMap<String, Candidate>,
        suggestions: MutableMap<String, Candidate>,
    ) {
        // Advice that is not a JSON object contributes nothing, and the rule then relies on other
        // rules or the fallback.
        val advice = parseObject(adviceJson) ?: return
        // Plain string arrays under summary and health feed the summary pool; suggestion, tcm and
        // lifestyle feed the suggestion pool.
        listOf("summary", "health").forEach { field ->
            addCandidates(advice.get(field), ruleKey, field, summaries)
        }
        listOf("suggestion", "tcm", "lifestyle").forEach { field ->
            addCandidates(advice.get(field), ruleKey, field, suggestions)
        }

        val structured = advice.get("advices")
            ?.takeIf(JsonElement::isJsonArray)
            ?.asJsonArray
            ?: return
        // The index stored in the reference is the item's position in the advices array, counting
        // items skipped for not being objects or lacking content.
        structured.forEachIndexed { index, item ->
            val obj = item.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@forEachIndexed
            val text = cleanText(obj.get("content")?.takeIf(JsonElement::isJsonPrimitive)?.asString)
                ?: return@forEachIndexed
            val reference = AnalysisContentRef(
                source = "rule",
                ruleKey = ruleKey,
                field = "advices",
                index = index,
            )
            // Advices typed summary, cause or health go to summaries;
            // everything else is treated as suggestion content.
            val type = obj.get("adviceType")
                ?.takeIf(JsonElement::isJsonPrimitive)
                ?.asString
                ?.lowercase().orEmpty()
            // The type is lowercased first, so "Cause" counts as a summary; a missing or
            // unrecognized adviceType gives an empty or other string and lands in suggestions.
            val isSummary = type in setOf("summary", "cause", "health")
            val target = if (isSummary) summaries else suggestions
            target.putIfAbsent(text, Candidate(text, reference))
        }
    }

    private fun addCandidates(
        element: JsonElement?,
        ruleKey: String,
        field: String,
        target: MutableMap<String, Candidate>,
    ) {
        val array = element?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: return
        // As with advices, the index is the position in the original array, so skipped non-string
        // or empty items still advance it.
        array.forEachIndexed { index, item ->
            val text = cleanText(item.takeIf(JsonElement::isJsonPrimitive)?.asString) ?: return@forEachIndexed
            target.putIfAbsent(
                text,
                Candidate(
                    text = text,
                    reference = AnalysisContentRef("rule", ruleKey, field, index),
                ),
            )
        }
    }

    private fun addComponentCandidates(
        element: JsonElement?,
        reference: JsonElement?,
        metricType: String,
        target: MutableMap<String, Candidate>,
    ) {
        val array = element?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: return
        array.forEach { item ->
            val text = cleanText(item.takeIf(JsonElement::isJsonPrimitive)?.asString) ?: return@forEach
            // Wraps the stored per-metric reference in a component reference tagged with the
            // metric; if the reference is absent, not an object, or fromJson returns null, the
            // candidate carries no reference.
            val contentRef = reference
                ?.takeIf { !it.isJsonNull && it.isJsonObject }
                ?.asJsonObject
                ?.let { AnalysisContentRef.fromJson(it) }
                ?.let { AnalysisContentRef("component", componentMetric = metricType, contentRef = it) }
            // metricType is kept so overallResultJson can filter candidates by priority metrics.
            target.putIfAbsent(text, Candidate(text, contentRef, metricType))
        }
    }

    private fun fallbackCandidates(
        metric: DailyHealthScoreMetric,
        snapshot: Map<String, Any?>,
        languageTag: String,
    ): Pair<Candidate?, Candidate?> {
        val prefix = fallbackKeyPrefix(metric, snapshot)
        return fallbackCandidate(prefix, languageTag, "summary") to
            fallbackCandidate(prefix, languageTag, "suggestion")
    }

    private fun fallbackCandidate(
        prefix: String,
        languageTag: String,
        section: String,
    ): Candidate? {
        // Example: prefix fallback.activity.low with section summary gives the key
        // fallback.activity.low.summary.
        val key = "$prefix.$section"
        // A fallback text that cleanText rejects gives no candidate, leaving that side of the
        // result empty.
        val text = cleanText(contentResolver.resolveFallback(key, languageTag)) ?: return null
        return Candidate(
            text = text,
            reference = AnalysisContentRef(
                source = "fallback",
                fallbackKey = key,
            ),
        )
    }

    private fun fallbackKeyPrefix(
        metric: DailyHealthScoreMetric,
        snapshot: Map<String, Any?>,
    ): String = when (metric) {
        // Step bands: 3,999 gives low, 4,000 gives basic, 6,999 gives basic, 7,000 and above give
        // good.
        DailyHealthScoreMetric.ACTIVITY -> {
            val steps = snapshot.intValue("steps")
            when {
                steps == null -> "fallback.activity.no_data"
                steps < 4_000 -> "fallback.activity.low"
                steps < 7_000 -> "fallback.activity.basic"
                else -> "fallback.activity.good"
            }
        }

        DailyHealthScoreMetric.HEART_RATE -> {
            val heartRate = snapshot.intValue("heart_rate")
            when {
                heartRate == null -> "fallback.heart_rate.no_data"
                // The normal range is inclusive: 60 and 100 are normal, 59 is low, 101 is high.
                heartRate in 60..100 -> "fallback.heart_rate.normal"
                heartRate < 60 -> "fallback.heart_rate.low"
                else -> "fallback.heart_rate.high"
            }
        }

        DailyHealthScoreMetric.BLOOD_OXYGEN -> {
            // The spO2 key is checked first; spo2 is read only when that yields null.
            val spo2 = snapshot.intValue("spO2") ?: snapshot.intValue("spo2")
            when {
                spo2 == null -> "fallback.blood_oxygen.no_data"
                // Example: 96 is good, 95 and 90 are slightly_low, 89 is low.
                spo2 >= 96 -> "fallback.blood_oxygen.good"
                spo2 in 90..95 -> "fallback.blood_oxygen.slightly_low"
                else -> "fallback.blood_oxygen.low"
            }
        }

        DailyHealthScoreMetric.TEMPERATURE -> "fallback.temperature.default"
        DailyHealthScoreMetric.SLEEP -> "fallback.sleep.default"
        else -> "fallback.default"
    }

    private fun ruleContentMeta(
        languageTag: String,
        contents: List<HealthRuleContent>,
    ): JsonObject = JsonObject().apply {
        addProperty("requested_language_tag", languageTag)
        // distinct keeps first-occurrence order; versions that are null are omitted, while
        // language tags and sources are always listed.
        add("resolved_language_tags", toJsonArray(contents.map { it.languageTag }.distinct()))
        add("content_versions", toJsonArray(contents.mapNotNull { it.contentVersion }.distinct()))
        add("sources", toJsonArray(contents.map { it.source }.distinct()))
        addProperty("rule_count", contents.size)
    }

    private fun selectedContent(
        summary: Candidate?,
        suggestion: Candidate?,
    ): JsonObject = JsonObject().apply {
        // A side with no candidate, or a candidate whose reference is null, is written as JSON
        // null.
        add("summary", summary?.reference?.let(AnalysisContentRef::toGsonJson) ?: JsonNull.INSTANCE)
        add("suggestion", suggestion?.reference?.let(AnalysisContentRef::toGsonJson) ?: JsonNull.INSTANCE)
    }

    /**
     * blood_oxygen_35 and temperature_35 each put their own metric first; either below-60 reason
     * adds every component whose score is under 60.
     */
    private fun capPriorityMetrics(result: DailyHealthOverallScoreResult): Set<String> = buildSet {
        if ("blood_oxygen_35" in result.capReasons) add(DailyHealthScoreMetric.BLOOD_OXYGEN.rawValue)
        if ("temperature_35" in result.capReasons) add(DailyHealthScoreMetric.TEMPERATURE.rawValue)
        if ("metric_below_60" in result.capReasons || "multiple_metrics_below_60" in result.capReasons) {
            addAll(result.componentScores.filterValues { it < 60 }.keys)
        }
    }

    /**
     * When there is no previous score, the delta fields are null, trend is none and a fixed
     * message is used. Otherwise, for example, current 72 and previous 80 give delta -8, trend
     * down, and a message stating a drop of 8 points (the absolute value).
     */
    private fun comparison(current: Int, previous: Int?): JsonObject =
        JsonObject().apply {
            addProperty("current_score", current)
            addProperty("has_previous", previous != null)
            if (previous == null) {
                add("previous_score", JsonNull.INSTANCE)
                add("score_delta", JsonNull.INSTANCE)
                addProperty("trend", "none")
                addProperty("text", "暂无前日对比数据")
            } else {
                val delta = current - previous
                addProperty("previous_score", previous)
                addProperty("score_delta", delta)
                addProperty("trend", if (delta > 0) "up" else if (delta < 0) "down" else "flat")
                addProperty(
                    "text",
                    when {
                        delta > 0 -> "较前一天提高 $delta 分"
                        delta < 0 -> "较前一天下降 ${kotlin.math.abs(delta)} 分"
                        else -> "与前一天持平"
                    },
                )
            }
        }

    /**
     * Merges the language tags, versions and sources listed in each component's rule_content into
     * ordered sets with duplicates removed. The components array itself is embedded as passed.
     */
    private fun overallRuleContentMeta(components: JsonArray): JsonObject {
        val languages = LinkedHashSet<String>()
        val versions = LinkedHashSet<String>()
        val sources = LinkedHashSet<String>()
        components.forEach { item ->
            val content = item.asJsonObject.get("rule_content").asJsonObject
            addStrings(languages, content.get("resolved_language_tags"))
            addStrings(versions, content.get("content_versions"))
            addStrings(sources, content.get("sources"))
        }
        return JsonObject().apply {
            add("resolved_language_tags", toJsonArray(languages.toList()))
            add("content_versions", toJsonArray(versions.toList()))
            add("sources", toJsonArray(sources.toList()))
            add("components", components)
        }
    }

    /**
     * text is also the key in the candidate maps; metricType is set only for candidates pooled
     * from per-metric results.
     */
    private data class Candidate(
        val text: String,
        val reference: AnalysisContentRef?,
        val metricType: String? = null,
    )

    companion object {
        private const val HEALTH_SUMMARY_METRIC = "health_summary"
        /**
         * Any parse exception or a non-object root yields null, and callers treat that as nothing
         * to read.
         */
        private fun parseObject(value: String): JsonObject? =
            runCatching { JsonParser.parseString(value) }
                .getOrNull()
                ?.takeIf(JsonElement::isJsonObject)
                ?.asJsonObject

        /**
         * Bands are inclusive at their lower bound: 80 is excellent, 79 and 60 are good, 40 is
         * attention, 39 and below are warning.
         */
        fun status(score: Int): String = when {
            score >= 80 -> "excellent"
            score >= 60 -> "good"
            score >= 40 -> "attention"
            else -> "warning"
        }
    }
}
