package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EcgRecordDao {
    /**
     * REPLACE deletes a row with a conflicting key and inserts anew, so columns the new entity
     * lacks are lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: EcgRecordEntity)

    /**
     * Counts only upload_status 1, while getPendingUploads also takes 2 and countPendingUploads
     * counts image status 0.
     */
    @Query("SELECT COUNT(*) FROM ecg_records WHERE upload_status = 1")
    suspend fun countPendingCloudUploads(): Int

    @Query(
        "SELECT * FROM ecg_records " +
            "WHERE user_id = :userId " +
            "AND device_id = :deviceId " +
            "AND started_at BETWEEN :startTime AND :endTime " +
            "ORDER BY started_at ASC"
    )
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<EcgRecordEntity>

    @Query(
        "SELECT * FROM ecg_records " +
            "WHERE user_id = :userId " +
            "AND device_id = :deviceId " +
            "AND started_at BETWEEN :startTime AND :endTime " +
            "ORDER BY started_at ASC"
    )
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<EcgRecordEntity>>

    @Query(
        "SELECT * FROM ecg_records " +
            "WHERE user_id = :userId " +
            "AND device_id = :deviceId " +
            "ORDER BY started_at DESC LIMIT :limit"
    )
    suspend fun getRecent(userId: Long, deviceId: String, limit: Int): List<EcgRecordEntity>

    @Query("SELECT * FROM ecg_records WHERE local_id = :localId LIMIT 1")
    suspend fun getById(localId: String): EcgRecordEntity?

    @Query("SELECT * FROM ecg_records WHERE client_record_id = :clientRecordId LIMIT 1")
    suspend fun getByClientRecordId(clientRecordId: String): EcgRecordEntity?

    @Query(
        "SELECT * FROM ecg_records " +
            "WHERE upload_status = 1 " +
            "OR upload_status = 2 " +
            "ORDER BY updated_at ASC"
    )
    suspend fun getPendingUploads(): List<EcgRecordEntity>

    /**
     * Picks rows needing any cloud step: status 1 without a server id, status 1 with a server id
     * and CSV status 1, status 3 or 5, CSV status 2, or ai_status 1 without a server id. Oldest
     * update comes first.
     */
    @Query(
        "SELECT * FROM ecg_records " +
            "WHERE (upload_status = 1 AND (server_record_id IS NULL OR server_record_id = '')) " +
            "OR (upload_status = 1 AND server_record_id != '' AND csv_upload_status = 1) " +
            "OR upload_status = 3 " +
            "OR upload_status = 5 " +
            "OR csv_upload_status = 2 " +
            "OR ((server_record_id IS NULL OR server_record_id = '') AND ai_status = 1) " +
            "ORDER BY updated_at ASC"
    )
    suspend fun getPendingCloudUploads(): List<EcgRecordEntity>

    /**
     * Records need a non-empty server id before AI work is picked up.
     */
    @Query(
        "SELECT * FROM ecg_records " +
            "WHERE server_record_id IS NOT NULL " +
            "AND server_record_id != '' " +
            "AND ai_status = 1 " +
            "ORDER BY updated_at ASC"
    )
    suspend fun getPendingAiRecords(): List<EcgRecordEntity>

    @Query("SELECT COUNT(*) FROM ecg_records WHERE image_upload_status = 0")
    suspend fun countPendingUploads(): Int

    @Query(
        "UPDATE ecg_records " +
            "SET upload_status = :uploadStatus, " +
            "image_upload_status = :imageUploadStatus, " +
            "updated_at = :updatedAt " +
            "WHERE local_id = :localId"
    )
    /**
     * Leaves server_record_id and server_ai_report_id unchanged.
     */
    suspend fun updateUploadStatus(
        localId: String,
        uploadStatus: Int,
        imageUploadStatus: Int,
        updatedAt: Long
    )

    @Query(
        "UPDATE ecg_records " +
            "SET upload_status = :uploadStatus, " +
            "image_upload_status = :imageUploadStatus, " +
            "server_record_id = :serverRecordId, " +
            "server_ai_report_id = :serverAiReportId, " +
            "updated_at = :updatedAt " +
            "WHERE local_id = :localId"
    )
    /**
     * Overwrites both server ids. Passing null clears them.
     */
    suspend fun updateCloudUploadState(
        localId: String,
        uploadStatus: Int,
        imageUploadStatus: Int,
        serverRecordId: String?,
        serverAiReportId: String?,
        updatedAt: Long
    )

    @Query("DELETE FROM ecg_records")
    suspend fun deleteAll()
}
