/*
 * Declares lookups for rule content, keyed content and fallback text in a given language; legacy
 * text is returned unchanged unless an implementation overrides it.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity

interface HealthRuleContentResolver {
    fun resolve(rule: HealthRuleConfigEntity, languageTag: String): HealthRuleContent
    fun resolve(ruleKey: String, languageTag: String): HealthRuleContent?
    fun resolveFallback(fallbackKey: String, languageTag: String): String?
    fun resolveLegacyText(text: String, languageTag: String): String? = text
}
