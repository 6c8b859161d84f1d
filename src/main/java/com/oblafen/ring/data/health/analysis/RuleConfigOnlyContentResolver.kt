/*
 * Builds content directly from the rule config entity, always tagged zh-CN and rule_config
 * whatever language is asked for.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity

internal object RuleConfigOnlyContentResolver : HealthRuleContentResolver {
    override fun resolve(rule: HealthRuleConfigEntity, languageTag: String): HealthRuleContent =
        HealthRuleContent(
            ruleKey = rule.ruleKey,
            metricType = rule.metricType,
            ruleName = rule.ruleName,
            adviceJson = rule.adviceJson,
            languageTag = "zh-CN",
            contentVersion = null,
            source = "rule_config"
        )

    /**
     * Lookups by key alone and fallback lookups always return null here.
     */
    override fun resolve(ruleKey: String, languageTag: String): HealthRuleContent? = null

    override fun resolveFallback(fallbackKey: String, languageTag: String): String? = null
}
