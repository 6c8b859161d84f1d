/*
 * Stores versioned blood sugar rule configurations as Room rows, with the rule body held as JSON
 * text.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * No two rows may share both ruleType and version; the second index covers lookups by type, active
 * flag and effectiveAt.
 */
@Entity(
    tableName = "blood_sugar_rule_config",
    indices = [
        Index(value = ["ruleType", "version"], unique = true),
        Index(value = ["ruleType", "isActive", "effectiveAt"])
    ]
)
data class BloodSugarRuleConfigEntity(
    @PrimaryKey val localId: String,
    val ruleName: String,
    val ruleType: String,
    val version: String,
    val configJson: String,
    val description: String?,
    val effectiveAt: Long,
    val expiredAt: Long?,
    val isActive: Boolean,
    val createdAt: Long,
    val updatedAt: Long
)
