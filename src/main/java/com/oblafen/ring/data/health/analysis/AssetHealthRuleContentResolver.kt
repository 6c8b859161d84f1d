/*
 * Supplies localized health rule text from JSON asset files and falls back to the rule's stored
 * config when no usable asset entry exists. Each public lookup walks the candidate tags from
 * HealthRuleLanguages.fallbackLanguageTags in order and returns the first hit. Bundles and
 * fallback maps are read lazily, at most once per language tag, and kept in memory, failures
 * included. The legacy-text map is filled only as a side effect of loading a fallback file, so
 * resolveLegacyText loads fallbacks before it reads legacyCache.
 */
package com.oblafen.ring.data.health.analysis

import android.content.Context
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity
import org.json.JSONArray
import org.json.JSONObject

class AssetHealthRuleContentResolver(
    context: Context,
) : HealthRuleContentResolver {
    private val appContext = context.applicationContext
    /**
     * Keyed by language tag. A null value records a failed load, which differs from an absent key,
     * meaning the file has not been tried yet.
     */
    private val cache = linkedMapOf<String, ContentBundle?>()
    /**
     * Written only by loadFallbacks. For each language it maps a legacy text digest to its
     * replacement text.
     */
    private val legacyCache = linkedMapOf<String, Map<String, String>>()
    private val fallbackCache = linkedMapOf<String, Map<String, String>?>()

    override fun resolve(rule: HealthRuleConfigEntity, languageTag: String): HealthRuleContent {
        val content = resolve(rule.ruleKey, languageTag)
        if (content != null) {
            // Asset content is used only when its metricType equals the rule's. On a mismatch, or
            // when no asset entry exists, the stored rule config is returned, tagged zh-CN, with
            // no content version.
            if (content.metricType != rule.metricType) {
                AppLogger.w(
                    TAG,
                    "health rule content metric mismatch: ruleKey=${rule.ruleKey}, ruleMetric=${rule.metricType}, " +
                        "contentMetric=${content.metricType}, language=${content.languageTag}"
                )
            } else {
                return content
            }
        }
        return HealthRuleContent(
            ruleKey = rule.ruleKey,
            metricType = rule.metricType,
            ruleName = rule.ruleName,
            adviceJson = rule.adviceJson,
            languageTag = FALLBACK_ZH_CN,
            contentVersion = null,
            source = SOURCE_RULE_CONFIG,
        )
    }

    override fun resolve(ruleKey: String, languageTag: String): HealthRuleContent? {
        for (candidate in HealthRuleLanguages.fallbackLanguageTags(languageTag)) {
            val bundle = loadBundle(candidate) ?: continue
            // The first candidate whose bundle holds the key wins, and later tags are not
            // consulted.
            bundle.rules[ruleKey]?.let { return it.copy(contentVersion = bundle.contentVersion) }
        }
        return null
    }

    override fun resolveFallback(fallbackKey: String, languageTag: String): String? {
        for (candidate in HealthRuleLanguages.fallbackLanguageTags(languageTag)) {
            val fallback = loadFallbacks(candidate)?.get(fallbackKey)
            // Blank or missing entries fall through to the next candidate language.
            if (!fallback.isNullOrBlank()) return fallback
        }
        return null
    }

    override fun resolveLegacyText(text: String, languageTag: String): String {
        val digest = legacyAnalysisTextDigest(text)
        for (candidate in HealthRuleLanguages.fallbackLanguageTags(languageTag)) {
            // Loading the fallback file also fills legacyCache for this language.
            loadFallbacks(candidate)
            val translated = legacyCache[candidate]?.get(digest)
            // If no candidate language has a translation, the input text is returned unchanged.
            if (translated != null) return translated
        }
        return text
    }

    @Suppress("SwallowedException")
    private fun loadBundle(languageTag: String): ContentBundle? {
        cache[languageTag]?.let { return it }
        // A cached null marks an asset that failed to load, so it is not opened again.
        if (cache.containsKey(languageTag)) return null
        val fileName = "health_rule_content_$languageTag.json"
        // Any failure, whether a missing file or invalid JSON, becomes null and is cached below.
        val loaded = runCatching {
            appContext.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { reader ->
                parseBundle(JSONObject(reader.readText()), languageTag)
            }
        }.onFailure { error ->
            AppLogger.d(TAG, "health rule content not available: file=$fileName, error=${error.message}")
        }.getOrNull()
        cache[languageTag] = loaded
        return loaded
    }

    private fun parseBundle(payload: JSONObject, languageTag: String): ContentBundle {
        val rulesArray = payload.optJSONArray("rules")
        val rules = linkedMapOf<String, HealthRuleContent>()
        if (rulesArray != null) {
            for (index in 0 until rulesArray.length()) {
                val item = rulesArray.optJSONObject(index) ?: continue
                // Entries that are not objects, or that lack a non-blank ruleKey or metricType,
                // are dropped. A repeated ruleKey overwrites the earlier entry.
                val ruleKey = item.optString("ruleKey").takeIf(String::isNotBlank) ?: continue
                val metricType = item.optString("metricType").takeIf(String::isNotBlank) ?: continue
                // adviceJson becomes "{}" when it is missing or not a JSON object. contentVersion
                // comes from the file's top level.
                rules[ruleKey] =
                    HealthRuleContent(
                        ruleKey = ruleKey,
                        metricType = metricType,
                        ruleName = item.optString("ruleName").takeIf(String::isNotBlank),
                        adviceJson = item.optJSONObject("adviceJson")?.toString() ?: "{}",
                        languageTag = languageTag,
                        contentVersion = payload.optString("contentVersion").takeIf(String::isNotBlank),
                        source = SOURCE_ASSETS,
                    )
            }
        }
        return ContentBundle(
            contentVersion = payload.optString("contentVersion").takeIf(String::isNotBlank),
            rules = rules,
        )
    }

    private fun loadFallbacks(languageTag: String): Map<String, String>? {
        fallbackCache[languageTag]?.let { return it }
        // A cached null marks an asset that failed to load, so it is not opened again.
        if (fallbackCache.containsKey(languageTag)) return null
        val fileName = "health_analysis_fallback_$languageTag.json"
        val loaded = runCatching {
            appContext.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { reader ->
                val payload = JSONObject(reader.readText())
                // Replacements are parsed before content, so a file with no content object still
                // fills legacyCache. If this parse throws, the whole load fails and null is
                // cached.
                legacyCache[languageTag] = parseLegacyAnalysisReplacements(payload.toString())
                // A missing content object yields an empty, non-null map, which is cached, so the
                // file is not reopened.
                val content = payload.optJSONObject("content") ?: return@use emptyMap<String, String>()
                buildMap<String, String> {
                    val keys = content.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        content.optString(key).takeIf(String::isNotBlank)?.let { put(key, it) }
                    }
                }
            }
        }.onFailure { error ->
            AppLogger.d(TAG, "health fallback content not available: file=$fileName, error=${error.message}")
        }.getOrNull()
        fallbackCache[languageTag] = loaded
        return loaded
    }

    /**
     * Holds one parsed asset file: its top-level version and its rules keyed by ruleKey.
     */
    private data class ContentBundle(
        val contentVersion: String?,
        val rules: Map<String, HealthRuleContent>,
    )

    companion object {
        private const val TAG = "HealthRuleContent"
        private const val FALLBACK_ZH_CN = "zh-CN"
        private const val SOURCE_ASSETS = "assets"
        private const val SOURCE_RULE_CONFIG = "rule_config"
    }
}
