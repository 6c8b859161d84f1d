/*
 * Uploads the current user's pending health alert records to the server in groups and marks each
 * local row from the server's reply. uploadPendingRecords reads pending rows, splits them into
 * chunks and turns each row into a DTO keyed by a client record id. Each chunk goes to
 * cloudBatchUploader with an id selector, a request builder and the private uploadBatch call.
 * processAck then matches the returned ids against ids rebuilt from the same entities, so
 * toClientRecordId must give the same string in toDto and in processAck.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.dao.AlertRecordDao
import com.oblafen.ring.data.local.entity.AlertRecordEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.HealthAlertRecordDto
import com.oblafen.ring.data.remote.dto.UploadHealthAlertBatchReq
import kotlinx.coroutines.withContext

/**
 * 健康预警批量仓库
 *
 */
class HealthAlertBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val alertRecordDao: AlertRecordDao,
    private val cloudBatchUploader: CloudBatchUploader,
    private val dispatcherProvider: DispatcherProvider,
    private val userId: Long
) : HealthBatchRepository {

    companion object {
        private const val TAG = "HealthAlertBatchRepository"
        /**
         * Caps records per request, so 250 pending rows are sent as chunks of 100, 100 and 50.
         */
        private const val BATCH_SIZE = 100
        private const val RECORD_TYPE = "HEALTH_ALERT"

        // 上传状态常量
        private const val UPLOAD_STATUS_DONE = 1   // 已上传
        private const val UPLOAD_STATUS_FAILED = 2 // 上传失败
    }

    /**
     * 上传所有待上传的预警记录到云端
     */
    override suspend fun uploadPendingRecords(
        localDeviceId: String,
        serverDeviceId: String
    ): Result<BatchAckData> = withContext(dispatcherProvider.io) {
        try {
            val pendingRecords = alertRecordDao.getPendingUpload(userId.toString())
            if (pendingRecords.isEmpty()) {
                AppLogger.i(TAG, "uploadPendingRecords: no pending health alert records")
                // Nothing pending is a success with a placeholder ack, not a failure.
                return@withContext Result.success(createEmptyAck())
            }
            // 最后一个成功批次的回执
            var lastAck: BatchAckData? = null
            // Chunks run one after another, and each chunk's statuses are written before the next
            // is sent.
            pendingRecords.chunked(BATCH_SIZE).forEachIndexed { batchIndex, batchList ->
                AppLogger.i(TAG, "uploadPendingRecords: processing batch ${batchIndex + 1}, count=${batchList.size}")
                val dtoList = batchList.map { it.toDto(localDeviceId) }
                val result = cloudBatchUploader.uploadBatch(
                    RECORD_TYPE,
                    localDeviceId,
                    serverDeviceId,
                    dtoList,
                    { it.clientRecordId },
                    { batchId, deviceId, time, records ->
                        UploadHealthAlertBatchReq(batchId, deviceId, time, records)
                    },
                    { req -> uploadBatch(req) }
                )
                // A failed chunk returns from the whole withContext block, so later chunks are not
                // sent, while earlier chunks stay marked as uploaded.
                result.fold(
                    onSuccess = { ack ->
                        lastAck = ack
                        processAck(batchList, localDeviceId, ack)
                    },
                    onFailure = { e ->
                        AppLogger.w(TAG, "uploadPendingRecords: batch ${batchIndex + 1} failed: ${e.message}")
                        return@withContext Result.failure(e)
                    }
                )
            }
            // Only the last successful chunk's ack is returned, not a sum over all chunks.
            Result.success(lastAck ?: createEmptyAck())
        } catch (e: Exception) {
            // Exceptions thrown by the DAO or by processAck become a failed Result instead of
            // reaching the caller.
            AppLogger.e(TAG, "uploadPendingRecords: exception", e)
            Result.failure(e)
        }
    }

    /**
     * 获取待上传的记录数量
     */
    override suspend fun getPendingCount(): Int = withContext(dispatcherProvider.io) {
        alertRecordDao.countPendingUpload()
    }

    /**
     * 根据回执更新本地记录的上传状态
     */
    private suspend fun processAck(
        records: List<AlertRecordEntity>,
        localDeviceId: String,
        ack: BatchAckData
    ) {
        val now = System.currentTimeMillis()
        // Sets give constant-time lookups for each record in the loop below.
        val ackedIds = ack.ackedClientRecordIds.toSet()
        val errorIds = ack.errors.map { it.clientRecordId }.toSet()
        for (record in records) {
            // The id is rebuilt here because the DTOs sent are not kept, and it must equal the
            // clientRecordId the server echoes back.
            val clientRecordId = record.toClientRecordId(localDeviceId)
            // An id that is in both lists is marked done, because the acked list is checked first.
            // A record in neither list keeps its current status.
            if (clientRecordId in ackedIds) {
                alertRecordDao.updateUploadStatus(record.id, UPLOAD_STATUS_DONE, now)
            } else if (clientRecordId in errorIds) {
                alertRecordDao.updateUploadStatus(record.id, UPLOAD_STATUS_FAILED, now)
            }
        }
    }

    /**
     * 扩展函数：生成客户端记录ID
     */
    private fun AlertRecordEntity.toClientRecordId(localDeviceId: String): String {
        // 优先使用记录自身的 deviceId，为空时回退到传入的 localDeviceId
        val stableDeviceId = deviceId?.takeIf { it.isNotBlank() } ?: localDeviceId
        // 使用稳定组合键作为唯一标识
        return "har_${this.userId}_${stableDeviceId}_${ruleKey}"
    }

    /**
     * 扩展函数：转换为DTO
     */
    private fun AlertRecordEntity.toDto(localDeviceId: String): HealthAlertRecordDto {
        // The client id joins the entity's userId, its deviceId (or localDeviceId when blank) and
        // ruleKey. For example, userId 7, a blank deviceId, local "abc" and ruleKey "hr_high" give
        // "har_7_abc_hr_high".
        return HealthAlertRecordDto(
            clientRecordId = toClientRecordId(localDeviceId),
            ruleKey = ruleKey,
            metricType = metricType,
            lastNotifyTime = lastNotifyTime,
            notifyCount = notifyCount.toLong(),
            status = status,
            clientCreatedAt = createdAt,
            clientUpdatedAt = updatedAt
        )
    }

    /**
     * 上传单个批次
     */
    private suspend fun uploadBatch(req: UploadHealthAlertBatchReq): Result<BatchAckData> {
        return try {
            val resp = dataApi.uploadHealthAlertBatch(req)
            // Only the code string "0" counts as success, and a success with null data is turned
            // into the empty ack.
            when (resp.code) {
                "0" -> Result.success(resp.data ?: createEmptyAck())
                else -> Result.failure(CloudHealthException("上传失败: ${resp.message}", code = resp.code))
            }
        } catch (e: Exception) {
            // Request exceptions are returned as a failed Result, so the uploader receives a
            // Result and does not get a throw.
            Result.failure(e)
        }
    }

    /**
     * 创建空的 ACK 回执
     */
    private fun createEmptyAck() = BatchAckData(
        "",
        "EMPTY",
        0L,
        0L,
        0L,
        0L,
        emptyList(),
        emptyList()
    )
}
