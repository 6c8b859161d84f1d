/*
 * Supplies the blood-oxygen specifics for BaseHealthBatchRepository, which is built with the
 * record type "BLOOD_OXYGEN". Local rows whose uploadStatus is 0 count as pending. Each row is
 * mapped to a BloodOxygenRecordDto, the DTOs are wrapped in an UploadBloodOxygenBatchReq, and that
 * request is sent through SyncServerDataApi. The local id is carried as clientRecordId, so an
 * entity and its uploaded record return the same id.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.BloodOxygenDao
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.BloodOxygenRecordDto
import com.oblafen.ring.data.remote.dto.UploadBloodOxygenBatchReq

/**
 * 血氧云端批量同步仓储实现
 * 继承BaseHealthBatchRepository，实现血氧特定的类型转换
 */
class BloodOxygenBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val bloodOxygenDao: BloodOxygenDao,
    cloudSyncBatchDao: CloudSyncBatchDao,
    cloudBatchUploader: CloudBatchUploader,
    dispatcherProvider: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<BloodOxygenEntity, BloodOxygenRecordDto, UploadBloodOxygenBatchReq>(
    cloudSyncBatchDao = cloudSyncBatchDao,
    cloudBatchUploader = cloudBatchUploader,
    dispatcherProvider = dispatcherProvider,
    userId = userId,
    recordType = "BLOOD_OXYGEN",
    tag = "BloodOxygenBatchRepository"
) {
    
    /**
     * Reads every row for this user and device over the whole timestamp range, from 0 to
     * Long.MAX_VALUE, then keeps only uploadStatus 0 in memory, so the cost grows with all stored
     * rows, not just pending ones.
     */
    override suspend fun getPendingRecords(deviceId: String): List<BloodOxygenEntity> {
        return bloodOxygenDao.getRange(userId, deviceId, 0, Long.MAX_VALUE)
            .filter { it.uploadStatus == 0 }
    }
    
    /**
     * Unlike getPendingRecords, this passes no user or device id, so it delegates entirely to the
     * DAO's own notion of pending.
     */
    override suspend fun countPendingRecords(): Int {
        return bloodOxygenDao.countPending()
    }
    
    /**
     * Writes back a copy with only uploadStatus changed; the upsert replaces the stored row using
     * the entity's other fields as passed in.
     */
    override suspend fun updateUploadStatus(entity: BloodOxygenEntity, status: Int) {
        bloodOxygenDao.upsert(entity.copy(uploadStatus = status))
    }
    
    /**
     * spo2 and measureMode are widened with toLong for the DTO; localId becomes clientRecordId,
     * the same value extractRecordId returns.
     */
    override fun entityToDto(entity: BloodOxygenEntity) = BloodOxygenRecordDto(
        clientRecordId = entity.localId,
        sdkRecordId = entity.sdkRecordId,
        recordedAt = entity.timestamp,
        spo2 = entity.spo2.toLong(),
        measureMode = entity.measureMode.toLong(),
        source = entity.source,
        clientCreatedAt = entity.createdAt,
        clientUpdatedAt = entity.updatedAt
    )
    
    override fun buildRequest(
        batchId: String,
        serverDeviceId: String,
        createdAt: Long,
        records: List<BloodOxygenRecordDto>
    ) = UploadBloodOxygenBatchReq(
        clientBatchId = batchId,
        serverDeviceId = serverDeviceId,
        clientCreatedAt = createdAt,
        records = records
    )
    
    /**
     * The server signals success with the string code "0", so a code of 0 sent as a number would
     * not match this check.
     */
    override suspend fun uploadBatch(request: UploadBloodOxygenBatchReq): Result<BatchAckData> {
        return try {
            val response = dataApi.uploadBloodOxygenBatch(request)
            if (response.code == "0") {
                // A success response with null data still counts as success, yielding the ack from
                // createEmptyAck instead of a failure.
                Result.success(response.data ?: createEmptyAck())
            } else {
                // Keeps the server's code on the exception so callers can tell the cause of a
                // rejection.
                Result.failure(CloudHealthException("上传失败: ${response.message}", code = response.code))
            }
        } catch (e: Exception) {
            // Exceptions thrown by the API call, such as network errors, become a failed Result
            // instead of propagating.
            Result.failure(e)
        }
    }
    
    override fun extractEntityId(entity: BloodOxygenEntity) = entity.localId
    
    override fun extractRecordId(record: BloodOxygenRecordDto) = record.clientRecordId
}
