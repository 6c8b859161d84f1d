/*
 * Turns a stored analysis result JSON into localized summary, suggestion and comparison text. The
 * result is parsed once, and the selected_content summary and suggestion references are resolved
 * first. If either reference does not resolve, the legacy top-level fields are tried. Rule,
 * fallback and legacy text come from HealthRuleContentResolver, and comparison wording comes from
 * AiComparisonTextProvider.
 */
package com.oblafen.ring.data.health.analysis

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.oblafen.ring.core.logging.AppLogger

class DefaultAiAnalysisTextResolver(
    private val healthRuleContentResolver: HealthRuleContentResolver,
    private val comparisonTextProvider: AiComparisonTextProvider
) : AiAnalysisTextResolver {
    override fun resolve(
        resultJson: String,
        languageTag: String
    ): LocalizedAnalysisText {
        // Both malformed JSON and a non-object root end in getOrNull, so unusable input yields
        // three null texts instead of throwing.
        val root =
            runCatching {
                JsonParser.parseString(resultJson).asJsonObject
            }.getOrNull() ?: return LocalizedAnalysisText(null, null, null)
        val selected = root.objectOrNull("selected_content")
        val summaryRef = selected?.objectOrNull("summary")
        val suggestionRef = selected?.objectOrNull("suggestion")
        var summary = resolveReference(summaryRef, languageTag)
        var suggestion = resolveReference(suggestionRef, languageTag)

        // The logging call is wrapped so that a failure there cannot stop resolution. The fallback
        // flags record whether each reference resolved before the legacy fields are tried.
        runCatching {
            AppLogger.d(
                TAG,
                "AI content resolve: metric=${root.stringOrNull("metric")}, " +
                    "requestedLanguage=$languageTag, " +
                    "summarySource=${summaryRef?.stringOrNull("source")}, " +
                    "suggestionSource=${suggestionRef?.stringOrNull("source")}, " +
                    "summaryFallback=${summary == null}, suggestionFallback=${suggestion == null}"
            )
        }

        // Fall back to legacy plain-text fields when no content reference resolved
        if (summary == null) {
            summary = root.firstText("summary")
                ?.let { healthRuleContentResolver.resolveLegacyText(it, languageTag) }
        }
        if (suggestion == null) {
            suggestion = root.firstText("suggestion")
                ?.let { healthRuleContentResolver.resolveLegacyText(it, languageTag) }
        }

        // The comparison is resolved independently, so it can be present even when the summary and
        // suggestion are both null.
        return LocalizedAnalysisText(
            summary,
            suggestion,
            resolveComparison(root.objectOrNull("comparison"), languageTag)
        )
    }

    /**
     * Returns null for an unparsable reference, an unknown source, or a source whose required key
     * is missing.
     */
    private fun resolveReference(referenceJson: JsonObject?, languageTag: String): String? {
        val reference = AnalysisContentRef.fromJson(referenceJson) ?: return null
        return when (reference.source) {
            SOURCE_COMPONENT -> reference.contentRef?.let {
                resolveContentReference(it, languageTag)
            }
            SOURCE_RULE -> resolveRuleReference(reference, languageTag)
            SOURCE_FALLBACK -> reference.fallbackKey?.let {
                healthRuleContentResolver.resolveFallback(it, languageTag)
            }
            else -> null
        }
    }

    /**
     * Uses the same dispatch as resolveReference, but on an already parsed reference. A component
     * source recurses into its nested contentRef until a rule source, a fallback source or a
     * missing link ends the chain.
     */
    private fun resolveContentReference(
        reference: AnalysisContentRef,
        languageTag: String
    ): String? {
        return when (reference.source) {
            SOURCE_COMPONENT -> reference.contentRef?.let {
                resolveContentReference(it, languageTag)
            }
            SOURCE_RULE -> resolveRuleReference(reference, languageTag)
            SOURCE_FALLBACK -> reference.fallbackKey?.let {
                healthRuleContentResolver.resolveFallback(it, languageTag)
            }
            else -> null
        }
    }

    private fun resolveRuleReference(
        reference: AnalysisContentRef,
        languageTag: String
    ): String? {
        // All three of ruleKey, field and index are required, and any missing one yields null.
        val ruleKey = reference.ruleKey ?: return null
        val field = reference.field ?: return null
        val index = reference.index ?: return null
        val rule = healthRuleContentResolver.resolve(ruleKey, languageTag) ?: return null
        val adviceRoot =
            runCatching { JsonParser.parseString(rule.adviceJson).asJsonObject }.getOrNull()
                ?: return null
        // For the advices field, the entry must be an object, and its content string is returned
        // without cleaning. Any other field needs a primitive entry, which is passed through
        // cleanAnalysisText.
        return when (field) {
            FIELD_ADVICES -> adviceRoot
                .arrayElementOrNull(field, index)
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.stringOrNull("content")

            else -> cleanAnalysisText(adviceRoot
                .arrayElementOrNull(field, index)
                ?.takeIf { it.isJsonPrimitive }
                ?.asString)
        }
    }

    private fun resolveComparison(
        comparison: JsonObject?,
        languageTag: String
    ): String? {
        if (comparison == null) {
            return null
        }
        // A missing trend or the value none means there is no comparison line.
        val trendCode = comparison.stringOrNull("trend") ?: return null
        if (trendCode == "none") {
            return null
        }
        // The provider supplies localized wording, using score_delta when it is present. If the
        // provider returns null, the comparison's raw text field is used instead.
        return comparisonTextProvider
            .resolve(
                trendCode,
                comparison.intOrNull("score_delta"),
                languageTag
            )
            ?: comparison.stringOrNull("text")
    }

    /**
     * These are compared against AnalysisContentRef.source, and any other source value resolves to
     * null.
     */
    private companion object {
        const val TAG = "AiAnalysisTextResolver"
        const val SOURCE_COMPONENT = "component"
        const val SOURCE_RULE = "rule"
        const val SOURCE_FALLBACK = "fallback"
        const val FIELD_ADVICES = "advices"
    }
}
