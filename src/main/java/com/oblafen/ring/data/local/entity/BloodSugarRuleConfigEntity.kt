package com.oblafen.ring.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "blood_sugar_rule_configs",
    indices = [Index(value = ["rule_type", "version"])]
)
/**
 * Unlike the record tables, rules are keyed by local id alone, not per user. Version is text, so
 * sorting by it compares characters, not numbers.
 */
data class BloodSugarRuleConfigEntity(
    @PrimaryKey @ColumnInfo(name = "local_id") val localId: String,
    @ColumnInfo(name = "rule_name") val ruleName: String,
    @ColumnInfo(name = "rule_type") val ruleType: String,
    @ColumnInfo(name = "version") val version: String,
    @ColumnInfo(name = "config_json") val configJson: String,
    @ColumnInfo(name = "description") val description: String?,
    @ColumnInfo(name = "effective_at") val effectiveAt: Long,
    @ColumnInfo(name = "expired_at") val expiredAt: Long?,
    @ColumnInfo(name = "is_active") val isActive: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
)
