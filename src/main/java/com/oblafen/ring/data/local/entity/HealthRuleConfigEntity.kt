/*
 * Stores one health rule per row in the Room table health_rule_config, with its condition and
 * advice kept as JSON text.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "health_rule_config",
    indices = [
        Index(value = ["metricType"]),
        Index(value = ["ruleKey"], unique = true),
        Index(value = ["enabled"])
    ]
)
/**
 * An id of 0 lets Room generate the key on insert, and enabled is an Int that defaults to 1.
 */
data class HealthRuleConfigEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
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
