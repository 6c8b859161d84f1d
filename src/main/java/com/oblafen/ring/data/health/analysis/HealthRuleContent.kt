/*
 * Holds one rule's resolved name and advice text, with the language and origin it came from.
 */
package com.oblafen.ring.data.health.analysis

data class HealthRuleContent(
    val ruleKey: String,
    val metricType: String,
    val ruleName: String?,
    val adviceJson: String,
    val languageTag: String,
    val contentVersion: String?,
    val source: String
)
