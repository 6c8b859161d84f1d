/*
 * Stores ECG recordings and drives their cloud upload. uploadStatus, imageUploadStatus and
 * aiStatus are integer codes, and a non-empty serverRecordId shows the server already holds the
 * record. The pending queries select records by those codes, oldest updatedAt first. The update
 * methods write new codes with a fresh updatedAt, which moves the record to the end of the next
 * pending list.
 */
package com.oblafen.ring.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EcgRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: EcgRecordEntity)

    /**
     * Counts uploadStatus 1 only, while getPendingCloudUploads also returns records in other
     * states, so this count can be lower than that list's size.
     */
    @Query("SELECT COUNT(*) FROM ecg_record WHERE uploadStatus = 1")
    suspend fun countPendingCloudUploads(): Int

    @Query(
        "SELECT * FROM ecg_record " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND startedAt BETWEEN :startTime AND :endTime " +
            "ORDER BY startedAt ASC"
    )
    suspend fun getRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): List<EcgRecordEntity>

    @Query(
        "SELECT * FROM ecg_record " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "AND startedAt BETWEEN :startTime AND :endTime " +
            "ORDER BY startedAt ASC"
    )
    fun observeRange(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<EcgRecordEntity>>

    /**
     * The newest limit recordings for the user and device, latest startedAt first.
     */
    @Query(
        "SELECT * FROM ecg_record " +
            "WHERE userId = :userId " +
            "AND deviceId = :deviceId " +
            "ORDER BY startedAt DESC LIMIT :limit"
    )
    suspend fun getRecent(userId: Long, deviceId: String, limit: Int): List<EcgRecordEntity>

    @Query("SELECT * FROM ecg_record WHERE localId = :localId LIMIT 1")
    suspend fun getById(localId: String): EcgRecordEntity?

    @Query("SELECT * FROM ecg_record WHERE clientRecordId = :clientRecordId LIMIT 1")
    suspend fun getByClientRecordId(clientRecordId: String): EcgRecordEntity?

    @Query(
        "SELECT * FROM ecg_record " +
            "WHERE uploadStatus = 1 " +
            "OR uploadStatus = 2 " +
            "ORDER BY updatedAt ASC"
    )
    /**
     * Records in status 1 or 2, in the order they were last updated.
     */
    suspend fun getPendingUploads(): List<EcgRecordEntity>

    /**
     * A record is picked when any of these holds: status 1 with no server id, status 1 with a
     * server id and image status 1, status 3 or 5, image status 2, or AI status 1 with no server
     * id. Example: uploadStatus 1, serverRecordId 'abc', imageUploadStatus 0 and aiStatus 1
     * matches none of them and is returned by getPendingAiRecords instead.
     */
    @Query(
        "SELECT * FROM ecg_record " +
            "WHERE (uploadStatus = 1 AND (serverRecordId IS NULL OR serverRecordId = '')) " +
            "OR (uploadStatus = 1 AND serverRecordId != '' AND imageUploadStatus = 1) " +
            "OR uploadStatus = 3 " +
            "OR uploadStatus = 5 " +
            "OR imageUploadStatus = 2 " +
            "OR ((serverRecordId IS NULL OR serverRecordId = '') AND aiStatus = 1) " +
            "ORDER BY updatedAt ASC"
    )
    suspend fun getPendingCloudUploads(): List<EcgRecordEntity>

    @Query(
        "SELECT * FROM ecg_record " +
            "WHERE serverRecordId IS NOT NULL " +
            "AND serverRecordId != '' " +
            "AND aiStatus = 1 " +
            "ORDER BY updatedAt ASC"
    )
    /**
     * Only records that already have a non-empty server id and aiStatus 1, oldest updatedAt first.
     */
    suspend fun getPendingAiRecords(): List<EcgRecordEntity>

    /**
     * Counts imageUploadStatus 0, a code the pending queries above do not select on.
     */
    @Query("SELECT COUNT(*) FROM ecg_record WHERE imageUploadStatus = 0")
    suspend fun countPendingUploads(): Int

    @Query(
        "UPDATE ecg_record " +
            "SET uploadStatus = :uploadStatus, " +
            "imageUploadStatus = :imageUploadStatus, " +
            "updatedAt = :updatedAt " +
            "WHERE localId = :localId"
    )
    /**
     * The server ids stay as stored. Only the two status codes and updatedAt change.
     */
    suspend fun updateUploadStatus(
        localId: String,
        uploadStatus: Int,
        imageUploadStatus: Int,
        updatedAt: Long
    )

    @Query(
        "UPDATE ecg_record " +
            "SET uploadStatus = :uploadStatus, " +
            "imageUploadStatus = :imageUploadStatus, " +
            "serverRecordId = :serverRecordId, " +
            "serverAiReportId = :serverAiReportId, " +
            "updatedAt = :updatedAt " +
            "WHERE localId = :localId"
    )
    /**
     * Both server ids are overwritten, so passing null clears a stored id, and the record can
     * match the no-server-id branches of getPendingCloudUploads again.
     */
    suspend fun updateCloudUploadState(
        localId: String,
        uploadStatus: Int,
        imageUploadStatus: Int,
        serverRecordId: String?,
        serverAiReportId: String?,
        updatedAt: Long
    )

    @Query("DELETE FROM ecg_record")
    suspend fun deleteAll()
}
