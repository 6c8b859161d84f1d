/*
 * Room access to health alert records, keyed here by a String userId and a ruleKey. A record is
 * inserted with replace-on-conflict or updated whole, then looked up by rule or by metric type.
 * Its upload state is kept in uploadStatus, where 0 is the value the pending queries select.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.oblafen.ring.data.local.entity.AlertRecordEntity

@Dao
interface AlertRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: AlertRecordEntity)

    @Update
    suspend fun update(record: AlertRecordEntity)

    /**
     * Without ORDER BY, LIMIT 1 returns whichever matching row SQLite reads first when several
     * share userId and ruleKey.
     */
    @Query("SELECT * FROM health_alert_record WHERE userId = :userId AND ruleKey = :ruleKey LIMIT 1")
    suspend fun getRecord(userId: String, ruleKey: String): AlertRecordEntity?

    @Query("SELECT * FROM health_alert_record WHERE userId = :userId AND metricType = :metricType")
    suspend fun getRecordsByMetricType(userId: String, metricType: String): List<AlertRecordEntity>

    @Query("SELECT * FROM health_alert_record WHERE userId = :userId AND uploadStatus = 0 ORDER BY updatedAt ASC")
    suspend fun getPendingUpload(userId: String): List<AlertRecordEntity>

    @Query("SELECT count(*) FROM health_alert_record WHERE uploadStatus = 0")
    suspend fun countPendingUpload(): Int

    /**
     * Targets a single row by id and sets its status and timestamp together.
     */
    @Query("UPDATE health_alert_record SET uploadStatus = :uploadStatus, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateUploadStatus(id: Long, uploadStatus: Int, updatedAt: Long)

    /**
     * Deletes this rule's rows for every user.
     */
    @Query("DELETE FROM health_alert_record WHERE ruleKey = :ruleKey")
    suspend fun deleteByRuleKey(ruleKey: String)

    @Query("DELETE FROM health_alert_record WHERE userId = :userId")
    suspend fun deleteByUserId(userId: String)
}
