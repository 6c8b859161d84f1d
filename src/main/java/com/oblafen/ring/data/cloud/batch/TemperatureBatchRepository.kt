/*
 * Uploads locally stored body-temperature readings to the sync server in batches by filling in the
 * temperature-specific members of BaseHealthBatchRepository. Pending rows (upload status 0) are
 * read from TemperatureDao. Readings outside 34.0–43.0 °C are logged and moved out of the pending
 * set. The rest are mapped to TemperatureRecordDto and wrapped in an UploadTemperatureBatchReq.
 * The server reply is turned into a Result, and status changes are written back by upserting a
 * copy of the entity.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.dao.TemperatureDao
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.TemperatureRecordDto
import com.oblafen.ring.data.remote.dto.UploadTemperatureBatchReq

/**
 * 体温上传Repository
 *
 * @param dataApi SyncServerDataApi - 数据API
 * @param temperatureDao TemperatureDao - 体温DAO
 * @param cloudSyncBatchDao CloudSyncBatchDao - 批次DAO
 * @param cloudBatchUploader CloudBatchUploader - 上传器
 * @param dispatcherProvider DispatcherProvider - 调度器
 * @param userId Long - 用户ID
 */
class TemperatureBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val temperatureDao: TemperatureDao,
    cloudSyncBatchDao: CloudSyncBatchDao,
    cloudBatchUploader: CloudBatchUploader,
    dispatcherProvider: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<
    TemperatureEntity,
    TemperatureRecordDto,
    UploadTemperatureBatchReq
    >(
    cloudSyncBatchDao = cloudSyncBatchDao,
    cloudBatchUploader = cloudBatchUploader,
    dispatcherProvider = dispatcherProvider,
    userId = userId,
    recordType = "TEMPERATURE",
    tag = TAG
) {

    companion object {
        private const val TAG = "TemperatureBatchRepository"

        // 允许上传的体温区间（°C），超出范围的记录不上传
        private const val MIN_UPLOAD_TEMPERATURE = 34.0f
        /**
         * Both bounds are inclusive in isUploadableTemperature, so 34.0 and 43.0 upload while 33.9
         * does not.
         */
        private const val MAX_UPLOAD_TEMPERATURE = 43.0f
    }

    override suspend fun getPendingRecords(deviceId: String): List<TemperatureEntity> {
        // Loads every record for this user and device over the whole 0..Long.MAX_VALUE time range,
        // then filters by status in memory.
        val all = temperatureDao.getRange(userId, deviceId, 0, Long.MAX_VALUE)
        val pending = all.filter { it.uploadStatus == 0 }
        val validPending = pending.filter { isUploadableTemperature(it.temperature) }
        // Subtracts by equality against a set of the valid rows, leaving the out-of-range pending
        // rows; readings 36.5, 33.0 and 44.1 give one valid and two invalid.
        val invalidPending = pending - validPending.toSet()
        if (invalidPending.isNotEmpty()) {
            AppLogger.w(
                TAG,
                "skip invalid temperature upload records, count=${invalidPending.size}, sample=${invalidPending.take(3).joinToString { "${it.localId}:${it.temperature}" }}"
            )
            invalidPending.forEach { entity ->
                temperatureDao.upsert(entity.copy(uploadStatus = 1)) // 移出待上传状态，避免反复被选中
            }
        }
        return validPending
    }

    override suspend fun countPendingRecords(): Int {
        return temperatureDao.countPending()
    }

    override suspend fun updateUploadStatus(entity: TemperatureEntity, status: Int) {
        temperatureDao.upsert(entity.copy(uploadStatus = status))
    }

    // Widens temperature to Double and measureMode to Long; localId becomes clientRecordId, the
    // same value the two extract methods return, so an entity and its DTO share one id.
    override fun entityToDto(entity: TemperatureEntity): TemperatureRecordDto {
        return TemperatureRecordDto(
            clientRecordId = entity.localId,
            sdkRecordId = entity.sdkRecordId,
            recordedAt = entity.timestamp,
            temperature = entity.temperature.toDouble(),
            measureMode = entity.measureMode.toLong(),
            source = entity.source,
            clientCreatedAt = entity.createdAt,
            clientUpdatedAt = entity.updatedAt
        )
    }

    override fun extractEntityId(entity: TemperatureEntity): String = entity.localId

    override fun extractRecordId(dto: TemperatureRecordDto): String = dto.clientRecordId

    override fun buildRequest(
        batchId: String,
        serverDeviceId: String,
        createdAt: Long,
        records: List<TemperatureRecordDto>
    ): UploadTemperatureBatchReq {
        return UploadTemperatureBatchReq(
            batchId,
            serverDeviceId,
            createdAt,
            records
        )
    }

    // A code other than "0" is thrown as CloudHealthException carrying the server code, then
    // caught and returned as a failed Result; a success with null data falls back to
    // createEmptyAck().
    override suspend fun uploadBatch(req: UploadTemperatureBatchReq): Result<BatchAckData> {
        return try {
            val resp = dataApi.uploadTemperatureBatch(req)
            if (resp.code != "0") {
                throw CloudHealthException("上传失败: ${resp.message}", code = resp.code)
            }
            Result.success(resp.data ?: createEmptyAck())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun isUploadableTemperature(value: Float): Boolean {
        return value in MIN_UPLOAD_TEMPERATURE..MAX_UPLOAD_TEMPERATURE
    }
}
