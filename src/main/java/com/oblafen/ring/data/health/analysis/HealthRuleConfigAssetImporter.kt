/*
 * Loads the bundled rule list from an asset, turns each JSON entry into a HealthRuleConfigEntity
 * and checks that the set is complete. It writes to the database only when the stored rows differ
 * from the bundled ones. Parsing and DAO calls run on the injected IO dispatcher, so callers can
 * invoke it from any coroutine. Running it again against a matching table makes only read queries
 * and writes nothing.
 */
package com.oblafen.ring.data.health.analysis

import android.content.Context
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.dao.HealthRuleConfigDao
import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Seeds the `health_rule_config` table from the bundled asset, replacing the stored rules
 * whenever they differ from the bundled set.
 */
class HealthRuleConfigAssetImporter(
    private val context: Context,
    private val dao: HealthRuleConfigDao,
    private val dispatcherProvider: DispatcherProvider
) {
    companion object {
        private const val TAG = "HealthRuleImporter"
        private const val ASSET_NAME = "health_rule_config_original.json"
    }

    suspend fun seedIfEmpty() {
        withContext(dispatcherProvider.io) {
            // AssetManager.open throws if the asset is missing, and that error propagates to the
            // caller.
            val root = context.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8).use {
                JSONObject(it.readText())
            }
            // If the asset has no "rules" array, the method returns silently without logging.
            val rulesArray = root.optJSONArray("rules") ?: return@withContext
            val now = System.currentTimeMillis()
            val entities = mutableListOf<HealthRuleConfigEntity>()
            for (i in 0 until rulesArray.length()) {
                val obj = rulesArray.optJSONObject(i) ?: continue
                entities.add(
                    HealthRuleConfigEntity(
                        ruleKey = obj.optString("ruleKey").takeIf { it.isNotBlank() } ?: continue,
                        metricType = obj.optString("metricType").takeIf { it.isNotBlank() } ?: continue,
                        ruleName = obj.optString("ruleName").takeIf { it.isNotBlank() },
                        conditionJson = jsonText(obj, "conditionJson"),
                        adviceJson = jsonText(obj, "adviceJson"),
                        priority = obj.optInt("priority", 0),
                        enabled = obj.optInt("enabled", 1),
                        createdAt = optLongOrNull(obj, "createdAt") ?: now,
                        updatedAt = optLongOrNull(obj, "updatedAt") ?: now
                    )
                )
            }
            if (entities.isEmpty()) {
                AppLogger.w(TAG, "health_rule_config seed skipped: no rules in asset")
                return@withContext
            }
            // The bundled asset must hold exactly 510 rules with unique keys.
            require(
                entities.size == 510 &&
                    entities.map { it.ruleKey }.toSet().size == 510
            ) {
                "Invalid bundled health rule count or duplicate keys"
            }
            val storedCount = dao.count()
            // The count is compared first, so extra or missing stored rows force a replacement
            // without any per-key queries. The all() check stops at the first stored rule that
            // differs.
            val hasExactBundledRuleSet = storedCount == entities.size && entities.all { rule ->
                val stored = dao.getRuleByKey(rule.ruleKey)
                // The stored row takes the bundled id and timestamps before comparison, so only
                // rule content decides equality.
                stored != null && stored.copy(id = rule.id, createdAt = rule.createdAt, updatedAt = rule.updatedAt) == rule
            }
            if (hasExactBundledRuleSet) return@withContext
            dao.replaceBundledRules(entities)
            AppLogger.i(TAG, "health_rule_config seeded from $ASSET_NAME, count=${entities.size}")
        }
    }

    private fun jsonText(obj: JSONObject, key: String): String {
        val value = obj.opt(key)
        return when (value) {
            // An absent key becomes "{}". An explicit JSON null is not a Kotlin null, so it
            // becomes the text "null".
            null -> "{}"
            is String -> value
            else -> value.toString()
        }
    }

    private fun optLongOrNull(obj: JSONObject, key: String): Long? {
        // An absent or null value makes the caller fall back to the current time. A non-numeric
        // value makes optLong return 0, not null.
        if (!obj.has(key) || obj.isNull(key)) return null
        return runCatching { obj.optLong(key) }.getOrNull()
    }
}
