/*
 * Connects stored pressure readings to the shared cloud batch upload in BaseHealthBatchRepository,
 * under the type tag "PRESSURE". It supplies the hooks the base class declares: selecting pending
 * rows for a device, counting pending rows, mapping entities to request records, wrapping them in
 * an UploadPressureBatchReq, sending it and writing back each entity's upload status.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.dao.PressureDao
import com.oblafen.ring.data.local.entity.PressureEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.PressureRecordDto
import com.oblafen.ring.data.remote.dto.UploadPressureBatchReq

class PressureBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val pressureDao: PressureDao,
    cloudSyncBatchDao: CloudSyncBatchDao,
    cloudBatchUploader: CloudBatchUploader,
    dispatcherProvider: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<PressureEntity, PressureRecordDto, UploadPressureBatchReq>(
    cloudSyncBatchDao,
    cloudBatchUploader,
    dispatcherProvider,
    userId,
    "PRESSURE",
    "PressureBatchRepository"
) {
    override suspend fun getPendingRecords(deviceId: String): List<PressureEntity> {
        // A row is pending only when uploadStatus is 0. The range 0 to Long.MAX_VALUE covers every
        // non-negative timestamp, so all of the user's rows for this device are loaded and then
        // filtered in memory.
        return pressureDao.getRange(userId, deviceId, 0L, Long.MAX_VALUE).filter { it.uploadStatus == 0 }
    }
    override suspend fun countPendingRecords(): Int {
        return pressureDao.countPending()
    }
    override suspend fun updateUploadStatus(entity: PressureEntity, status: Int) {
        // Upserts a copy that differs only in uploadStatus, so the other fields are written back
        // unchanged.
        pressureDao.upsert(entity.copy(uploadStatus = status))
    }
    /**
     * Both extractors yield the same identifier, because entityToDto copies localId into
     * clientRecordId.
     */
    override fun extractEntityId(entity: PressureEntity) = entity.localId
    override fun extractRecordId(dto: PressureRecordDto) = dto.clientRecordId
    override fun entityToDto(entity: PressureEntity): PressureRecordDto {
        return PressureRecordDto(
            clientRecordId = entity.localId,
            sdkRecordId = entity.sdkRecordId,
            recordedAt = entity.timestamp,
            pressureValue = entity.pressureValue.toDouble(),
            loadIndex = entity.loadIndex.toDouble(),
            hrvValue = entity.hrvValue.toDouble(),
            bodyIndex = entity.bodyIndex.toDouble(),
            sympatheticIndex = entity.sympatheticIndex.toDouble(),
            sdnn = entity.sdnn.toLong(),
            maximalOxygenIntake = entity.maximalOxygenIntake.toLong(),
            measureMode = entity.measureMode.toLong(),
            source = entity.source,
            clientCreatedAt = entity.createdAt,
            clientUpdatedAt = entity.updatedAt
        )
    }
    override fun buildRequest(batchId: String, serverDeviceId: String, createdAt: Long, records: List<PressureRecordDto>): UploadPressureBatchReq {
        return UploadPressureBatchReq(batchId, serverDeviceId, createdAt, records)
    }
    override suspend fun uploadBatch(req: UploadPressureBatchReq): Result<BatchAckData> {
        return try {
            val response = dataApi.uploadPressureBatch(req)
            // Only the string code "0" counts as success, and a null data field becomes an empty
            // ack.
            if (response.code == "0") Result.success(response.data ?: createEmptyAck())
            else Result.failure(CloudHealthException("上传失败: ${response.message}", code = response.code))
        } catch (e: Exception) {
            // Any exception from the call is returned as a failure rather than thrown.
            Result.failure(e)
        }
    }
}
