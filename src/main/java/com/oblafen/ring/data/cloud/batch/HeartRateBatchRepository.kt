/*
 * Fills in the heart-rate steps of BaseHealthBatchRepository, under record type HEART_RATE.
 * Pending rows come from HeartRateDao and become HeartRateRecordDto. They are wrapped with the
 * batch id, server device id and creation time into UploadHeartRateBatchReq and sent through
 * SyncServerDataApi. Results are written back row by row as a new uploadStatus.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.dao.HeartRateDao
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.HeartRateRecordDto
import com.oblafen.ring.data.remote.dto.UploadHeartRateBatchReq

/**
 * 心率数据批量上传仓储实现
 */
class HeartRateBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val heartRateDao: HeartRateDao,
    cloudSyncBatchDao: CloudSyncBatchDao,
    cloudBatchUploader: CloudBatchUploader,
    dispatcherProvider: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<HeartRateEntity, HeartRateRecordDto, UploadHeartRateBatchReq>(
    cloudSyncBatchDao = cloudSyncBatchDao,
    cloudBatchUploader = cloudBatchUploader,
    dispatcherProvider = dispatcherProvider,
    userId = userId,
    recordType = "HEART_RATE",
    tag = "HeartRateBatchRepository"
) {
    /**
     * The range 0 to Long.MAX_VALUE loads every row for this user and device; rows with a non-zero
     * status are only dropped afterwards, in memory.
     */
    override suspend fun getPendingRecords(deviceId: String): List<HeartRateEntity> {
        // 查询待上传的心率数据（uploadStatus == 0）
        return heartRateDao.getRange(userId, deviceId, 0L, Long.MAX_VALUE)
            .filter { it.uploadStatus == 0 }
    }

    /**
     * Unlike getPendingRecords, this count is given no user id or device id.
     */
    override suspend fun countPendingRecords(): Int {
        return heartRateDao.countPending()
    }

    /**
     * copy keeps every field but uploadStatus, including localId, before upsert stores the result.
     */
    override suspend fun updateUploadStatus(entity: HeartRateEntity, status: Int) {
        // 创建更新后的实体副本
        val updated = entity.copy(uploadStatus = status)
        heartRateDao.upsert(updated)
    }

    /**
     * Int fields are widened to Long, e.g. bpm 72 becomes 72L; localId is sent as clientRecordId.
     */
    override fun entityToDto(entity: HeartRateEntity): HeartRateRecordDto {
        return HeartRateRecordDto(
            clientRecordId = entity.localId,
            sdkRecordId = entity.sdkRecordId,
            recordedAt = entity.timestamp,
            bpm = entity.bpm.toLong(),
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
        records: List<HeartRateRecordDto>
    ): UploadHeartRateBatchReq {
        return UploadHeartRateBatchReq(
            clientBatchId = batchId,
            serverDeviceId = serverDeviceId,
            clientCreatedAt = createdAt,
            records = records
        )
    }

    /**
     * Only code "0" counts as success, and a missing data body is replaced by createEmptyAck().
     * Any other code becomes a CloudHealthException that carries the server message and code.
     * Exceptions from the call are returned as failures instead of thrown.
     */
    override suspend fun uploadBatch(req: UploadHeartRateBatchReq): Result<BatchAckData> {
        return try {
            val resp = dataApi.uploadHeartRateBatch(req)
            if (resp.code == "0") {
                Result.success(resp.data ?: createEmptyAck())
            } else {
                Result.failure(CloudHealthException("上传失败: ${resp.message}", code = resp.code))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns the same localId that entityToDto puts into clientRecordId, so this and
     * extractRecordId agree for one record.
     */
    override fun extractEntityId(entity: HeartRateEntity): String {
        return entity.localId
    }

    override fun extractRecordId(dto: HeartRateRecordDto): String {
        return dto.clientRecordId
    }
}
