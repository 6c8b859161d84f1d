/*
 * Supplies the blood-pressure specifics for BaseHealthBatchRepository, which is built with the
 * record type "BLOOD_PRESSURE". Local rows with uploadStatus 0 are treated as pending. They are
 * converted to BloodPressureRecordDto, grouped into an UploadBloodPressureBatchReq and sent via
 * SyncServerDataApi. Results come back as Result<BatchAckData>. The local id doubles as
 * clientRecordId, which lets an entity and its DTO report the same id.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.BloodPressureDao
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.BloodPressureRecordDto
import com.oblafen.ring.data.remote.dto.UploadBloodPressureBatchReq

/**
 * 血压云端批量同步仓储实现
 * 继承BaseHealthBatchRepository，实现血压特定的类型转换
 */
class BloodPressureBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val bloodPressureDao: BloodPressureDao,
    cloudSyncBatchDao: CloudSyncBatchDao,
    cloudBatchUploader: CloudBatchUploader,
    dispatcherProvider: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<BloodPressureEntity, BloodPressureRecordDto, UploadBloodPressureBatchReq>(
    cloudSyncBatchDao = cloudSyncBatchDao,
    cloudBatchUploader = cloudBatchUploader,
    dispatcherProvider = dispatcherProvider,
    userId = userId,
    recordType = "BLOOD_PRESSURE",
    tag = "BloodPressureBatchRepository"
) {
    
    /**
     * Loads all of this user's rows for the device across timestamps 0 to Long.MAX_VALUE and
     * filters to uploadStatus 0 afterwards in memory.
     */
    override suspend fun getPendingRecords(deviceId: String): List<BloodPressureEntity> {
        return bloodPressureDao.getRange(userId, deviceId, 0, Long.MAX_VALUE)
            .filter { it.uploadStatus == 0 }
    }
    
    /**
     * Takes no user or device argument, so the figure comes solely from the DAO's count, not from
     * the filter used in getPendingRecords.
     */
    override suspend fun countPendingRecords(): Int {
        return bloodPressureDao.countPending()
    }
    
    /**
     * Persists a copy differing only in uploadStatus; all other stored fields are taken from the
     * entity passed in.
     */
    override suspend fun updateUploadStatus(entity: BloodPressureEntity, status: Int) {
        bloodPressureDao.upsert(entity.copy(uploadStatus = status))
    }
    
    /**
     * Int readings are widened to Long; heartRate is optional, so a null value stays null in the
     * DTO.
     */
    override fun entityToDto(entity: BloodPressureEntity) = BloodPressureRecordDto(
        clientRecordId = entity.localId,
        sdkRecordId = entity.sdkRecordId,
        recordedAt = entity.timestamp,
        systolic = entity.systolic.toLong(),
        diastolic = entity.diastolic.toLong(),
        heartRate = entity.heartRate?.toLong(),
        measureMode = entity.measureMode.toLong(),
        source = entity.source,
        clientCreatedAt = entity.createdAt,
        clientUpdatedAt = entity.updatedAt
    )
    
    /**
     * createdAt is sent as clientCreatedAt of the batch, separate from each record's own
     * clientCreatedAt.
     */
    override fun buildRequest(
        batchId: String,
        serverDeviceId: String,
        createdAt: Long,
        records: List<BloodPressureRecordDto>
    ) = UploadBloodPressureBatchReq(
        clientBatchId = batchId,
        serverDeviceId = serverDeviceId,
        clientCreatedAt = createdAt,
        records = records
    )
    
    /**
     * Success requires code to equal the string "0"; any other code, including an empty one, is
     * treated as a rejection.
     */
    override suspend fun uploadBatch(request: UploadBloodPressureBatchReq): Result<BatchAckData> {
        return try {
            val response = dataApi.uploadBloodPressureBatch(request)
            if (response.code == "0") {
                // If the server accepts but returns no data, createEmptyAck stands in, so callers
                // always receive a non-null ack on success.
                Result.success(response.data ?: createEmptyAck())
            } else {
                // The failure carries the server message in its text and the raw code in its code
                // field.
                Result.failure(CloudHealthException("上传失败: ${response.message}", code = response.code))
            }
        } catch (e: Exception) {
            // Any exception from the request is returned as a failed Result rather than thrown to
            // the caller.
            Result.failure(e)
        }
    }
    
    /**
     * Returns localId, the value entityToDto stored as clientRecordId, so extractRecordId on the
     * matching DTO gives the same id.
     */
    override fun extractEntityId(entity: BloodPressureEntity) = entity.localId
    
    override fun extractRecordId(record: BloodPressureRecordDto) = record.clientRecordId
}
