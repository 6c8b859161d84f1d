/*
 * Stores versioned blood sugar rule configs for each ruleType. insertIgnore seeds rows without
 * touching any whose keys already exist, and upsert overwrites one row. Reads return either the
 * newest active rule or an exact version.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.BloodSugarRuleConfigEntity

@Dao
interface BloodSugarRuleConfigDao {
    /**
     * IGNORE drops each row whose key already exists, so rows already stored keep their values and
     * only new keys are added.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(rules: List<BloodSugarRuleConfigEntity>)

    /**
     * REPLACE rewrites the whole row on a key conflict, so every column comes from the given
     * entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rule: BloodSugarRuleConfigEntity)

    /**
     * The active rule with the latest effectiveAt wins. The result is null when none is active.
     */
    @Query("SELECT * FROM blood_sugar_rule_config WHERE ruleType = :ruleType AND isActive = 1 ORDER BY effectiveAt DESC LIMIT 1")
    suspend fun getActive(ruleType: String): BloodSugarRuleConfigEntity?

    @Query("SELECT * FROM blood_sugar_rule_config WHERE ruleType = :ruleType AND version = :version LIMIT 1")
    suspend fun getByVersion(ruleType: String, version: String): BloodSugarRuleConfigEntity?

    @Query("SELECT COUNT(*) FROM blood_sugar_rule_config WHERE ruleType = 'score'")
    suspend fun count(): Int
}
