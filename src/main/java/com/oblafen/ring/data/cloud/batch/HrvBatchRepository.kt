/*
 * Fills in the HRV steps of BaseHealthBatchRepository, under record type HRV. Rows with
 * uploadStatus 0 come from HrvDao and become HrvRecordDto. They are wrapped with the batch id,
 * server device id and creation time into UploadHrvBatchReq and sent through SyncServerDataApi.
 * Upload outcomes are stored by rewriting each row with a new status.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.dao.HrvDao
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.HrvRecordDto
import com.oblafen.ring.data.remote.dto.UploadHrvBatchReq

/**
 * HRV 数据批量上传仓储实现
 */
class HrvBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val hrvDao: HrvDao,
    cloudSyncBatchDao: CloudSyncBatchDao,
    cloudBatchUploader: CloudBatchUploader,
    dispatcherProvider: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<HrvEntity, HrvRecordDto, UploadHrvBatchReq>(
    cloudSyncBatchDao = cloudSyncBatchDao,
    cloudBatchUploader = cloudBatchUploader,
    dispatcherProvider = dispatcherProvider,
    userId = userId,
    recordType = "HRV",
    tag = "HrvBatchRepository"
) {
    /**
     * Asks for the full timestamp range 0 to Long.MAX_VALUE, so every row of this user and device
     * is read before the status filter runs in memory.
     */
    override suspend fun getPendingRecords(deviceId: String): List<HrvEntity> {
        // 待上传记录：uploadStatus == 0
        val allPending = hrvDao.getRange(userId, deviceId, 0L, Long.MAX_VALUE)
            .filter { it.uploadStatus == 0 }
        return allPending
    }

    /**
     * This count is not narrowed by userId or deviceId here, unlike getPendingRecords.
     */
    override suspend fun countPendingRecords(): Int {
        return hrvDao.countPending()
    }

    /**
     * Everything but uploadStatus, including localId, is carried over by copy before upsert.
     */
    override suspend fun updateUploadStatus(entity: HrvEntity, status: Int) {
        val updated = entity.copy(uploadStatus = status)
        hrvDao.upsert(updated)
    }

    /**
     * hrvValue and measureMode are widened to Long, e.g. hrvValue 45 becomes 45L; localId is sent
     * as clientRecordId.
     */
    override fun entityToDto(entity: HrvEntity): HrvRecordDto {
        // A null cvrrValue stays null rather than becoming zero.
        return HrvRecordDto(
            clientRecordId = entity.localId,
            sdkRecordId = entity.sdkRecordId,
            recordedAt = entity.timestamp,
            hrvValue = entity.hrvValue.toLong(),
            cvrrValue = entity.cvrrValue?.toLong(),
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
        records: List<HrvRecordDto>
    ): UploadHrvBatchReq {
        return UploadHrvBatchReq(
            clientBatchId = batchId,
            serverDeviceId = serverDeviceId,
            clientCreatedAt = createdAt,
            records = records
        )
    }

    /**
     * A response counts as success only when code is "0", and a null data body falls back to
     * createEmptyAck(). Other codes yield a CloudHealthException with the server message and code.
     * Any exception raised by the call is returned as a failure rather than thrown.
     */
    override suspend fun uploadBatch(req: UploadHrvBatchReq): Result<BatchAckData> {
        return try {
            val resp = dataApi.uploadHrvBatch(req)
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
     * Gives the same string that entityToDto copies into clientRecordId, so extractEntityId and
     * extractRecordId match for one record.
     */
    override fun extractEntityId(entity: HrvEntity): String {
        return entity.localId
    }

    override fun extractRecordId(dto: HrvRecordDto): String {
        return dto.clientRecordId
    }
}
