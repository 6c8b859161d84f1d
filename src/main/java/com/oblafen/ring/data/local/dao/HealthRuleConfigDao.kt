/*
 * Keeps health rule configs that readers fetch by metric type or all at once, enabled only and
 * highest priority first. replaceBundledRules swaps the whole table for a new list in one
 * transaction.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.oblafen.ring.data.local.entity.HealthRuleConfigEntity

@Dao
interface HealthRuleConfigDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rules: List<HealthRuleConfigEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rule: HealthRuleConfigEntity)

    /**
     * The delete and insert run in one transaction, so other readers keep seeing the old rules
     * until the new ones commit, and if insertAll throws, the delete is rolled back.
     */
    @Transaction
    suspend fun replaceBundledRules(rules: List<HealthRuleConfigEntity>) {
        // Removes every rule, not only the bundled ones, so any rule missing from the list is gone
        // afterwards.
        deleteAll()
        insertAll(rules)
    }

    @Query("SELECT * FROM health_rule_config WHERE metricType = :metricType AND enabled = 1 ORDER BY priority DESC")
    suspend fun getRulesByMetricType(metricType: String): List<HealthRuleConfigEntity>

    @Query("SELECT * FROM health_rule_config WHERE enabled = 1 ORDER BY priority DESC")
    suspend fun getAllEnabledRules(): List<HealthRuleConfigEntity>

    /**
     * Ignores enabled, so a disabled rule is still returned.
     */
    @Query("SELECT * FROM health_rule_config WHERE ruleKey = :ruleKey LIMIT 1")
    suspend fun getRuleByKey(ruleKey: String): HealthRuleConfigEntity?

    @Query("DELETE FROM health_rule_config WHERE metricType = :metricType")
    suspend fun deleteByMetricType(metricType: String)

    @Query("DELETE FROM health_rule_config")
    suspend fun deleteAll()

    /**
     * Counts every rule, whether enabled or not.
     */
    @Query("SELECT COUNT(*) FROM health_rule_config")
    suspend fun count(): Int
}
