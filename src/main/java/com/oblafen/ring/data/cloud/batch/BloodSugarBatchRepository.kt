/*
 * Uploads local blood sugar readings to the cloud in batches, supplying the blood-sugar-specific
 * steps to BaseHealthBatchRepository under the "BLOOD_SUGAR" type. Pending rows are read from
 * BloodSugarDao, mapped to DTOs, wrapped in a batch request and sent through SyncServerDataApi.
 * Upload status is written back to the same DAO.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.BloodSugarDao
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.BloodSugarRecordDto
import com.oblafen.ring.data.remote.dto.UploadBloodSugarBatchReq

/**
 * 血糖批量上传仓库实现
 *
 * 负责将本地血糖记录批量上传到云端
 */
class BloodSugarBatchRepository(
    dataApi: SyncServerDataApi,
    private val bloodSugarDao: BloodSugarDao,
    cloudSyncBatchDao: CloudSyncBatchDao,
    cloudBatchUploader: CloudBatchUploader,
    dispatcherProvider: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<BloodSugarEntity, BloodSugarRecordDto, UploadBloodSugarBatchReq>(
    cloudSyncBatchDao,
    cloudBatchUploader,
    dispatcherProvider,
    userId,
    "BLOOD_SUGAR",
    "BloodSugarBatchRepository"
) {
    private val dataApi = dataApi

    /**
     * Reads every record for this user and device over the full 0 to Long.MAX_VALUE time range,
     * then keeps only uploadStatus 0 in memory.
     */
    override suspend fun getPendingRecords(
        deviceId: String
    ): List<BloodSugarEntity> {
        // 获取待上传的血糖记录（上传状态为0，即待上传）
        return bloodSugarDao.getRange(
            userId,
            deviceId,
            0L,
            Long.MAX_VALUE
        ).filter { it.uploadStatus == 0 }
    }

    override suspend fun countPendingRecords(): Int {
        return bloodSugarDao.countPending()
    }

    /**
     * Upserts a copy carrying the new status, so the entity passed in keeps its old status value.
     */
    override suspend fun updateUploadStatus(entity: BloodSugarEntity, status: Int) {
        bloodSugarDao.upsert(entity.copy(uploadStatus = status))
    }

    /**
     * Maps localId to clientRecordId and widens mg/dL and measureMode to Long and mmol to Double
     * for the server format.
     */
    override fun entityToDto(entity: BloodSugarEntity): BloodSugarRecordDto {
        return BloodSugarRecordDto(
            clientRecordId = entity.localId,
            sdkRecordId = entity.sdkRecordId,
            recordedAt = entity.timestamp,
            bloodSugarMgDl = entity.bloodSugarMgDl.toLong(),
            bloodSugarMmol = entity.bloodSugarMmol.toDouble(),
            bloodSugarStatus = entity.bloodSugarStatus,
            measureMode = entity.measureMode.toLong(),
            source = entity.source,
            clientCreatedAt = entity.createdAt,
            clientUpdatedAt = entity.updatedAt
        )
    }

    override fun buildRequest(
        batchId: String,
        serverDeviceId: String,
        createdAt: Long,
        records: List<BloodSugarRecordDto>
    ): UploadBloodSugarBatchReq {
        return UploadBloodSugarBatchReq(
            batchId,
            serverDeviceId,
            createdAt,
            records
        )
    }

    override suspend fun uploadBatch(req: UploadBloodSugarBatchReq): Result<BatchAckData> {
        return try {
            val response = dataApi.uploadBloodSugarBatch(req)
            // Only the string code "0" counts as success; any other code, such as "1001", becomes
            // a CloudHealthException carrying the server message and code.
            if (response.code != "0") {
                return Result.failure(CloudHealthException("上传失败: ${response.message}", code = response.code))
            }
            // A successful response with null data still succeeds, using createEmptyAck() as its
            // acknowledgement.
            Result.success(response.data ?: createEmptyAck())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override fun extractEntityId(entity: BloodSugarEntity): String {
        return entity.localId
    }

    /**
     * Returns the same localId value that extractEntityId reads, so an entity and its DTO share
     * one id.
     */
    override fun extractRecordId(dto: BloodSugarRecordDto): String {
        return dto.clientRecordId
    }
}
