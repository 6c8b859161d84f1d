package com.oblafen.ring.data.local.entity

/**
 * enabled is an Int flag defaulting to 1. priority defaults to 0.
 */
data class HealthRuleConfigEntity(
    val id: Long = 0,
    val ruleKey: String,
    val metricType: String,
    val ruleName: String?,
    val conditionJson: String,
    val adviceJson: String,
    val priority: Int = 0,
    val enabled: Int = 1,
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
