/*
 * Uploads pending daily health analysis rows to the sync server in chunks and writes each record's
 * outcome back to the local table. uploadPendingRecords reads the user's pending rows and turns
 * each chunk into DTOs keyed by a client record id built from user, device, date and metric. It
 * passes them to CloudBatchUploader with a request builder and the upload call. processAck then
 * matches the acknowledged ids back to rows, so DTO building and ack matching must derive the id
 * the same way.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.dao.DailyAnalysisDao
import com.oblafen.ring.data.local.entity.DailyAnalysisEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.DailyHealthAnalysisRecordDto
import com.oblafen.ring.data.remote.dto.UploadDailyHealthAnalysisBatchReq
import kotlinx.coroutines.withContext

/**
 * 每日健康分析批量上传仓库。
 */
class DailyHealthAnalysisBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val dailyAnalysisDao: DailyAnalysisDao,
    private val cloudBatchUploader: CloudBatchUploader,
    private val dispatcherProvider: DispatcherProvider,
    private val userId: Long
) : HealthBatchRepository {

    override suspend fun uploadPendingRecords(
        localDeviceId: String,
        serverDeviceId: String
    ): Result<BatchAckData> = withContext(dispatcherProvider.io) {
        try {
            // The DAO is queried with the numeric user id converted to a string.
            val pending = dailyAnalysisDao.getPendingUpload(userId.toString())
            if (pending.isEmpty()) {
                AppLogger.i(TAG, "uploadPendingRecords: no pending daily health analysis records")
                return@withContext Result.success(createEmptyAck())
            }

            var lastAck: BatchAckData? = null
            // Chunks hold at most BATCH_SIZE rows, so 250 pending rows go up as batches of 100,
            // 100 and 50, one after another.
            pending.chunked(BATCH_SIZE).forEachIndexed { index, batch ->
                AppLogger.i(TAG, "uploadPendingRecords: processing batch ${index + 1}, count=${batch.size}")
                val dtoList = batch.map { it.toDto(localDeviceId) }
                val batchResult = cloudBatchUploader.uploadBatch(
                    recordType = RECORD_TYPE,
                    localDeviceId = localDeviceId,
                    serverDeviceId = serverDeviceId,
                    records = dtoList,
                    recordIdExtractor = { it.clientRecordId },
                    requestBuilder = { batchId, deviceId, createdAt, records ->
                        UploadDailyHealthAnalysisBatchReq(
                            clientBatchId = batchId,
                            serverDeviceId = deviceId,
                            clientCreatedAt = createdAt,
                            records = records
                        )
                    },
                    uploadCall = { req -> uploadBatch(req) }
                )

                val ack = batchResult.getOrElse { error ->
                    AppLogger.w(TAG, "uploadPendingRecords: batch ${index + 1} failed: ${error.message}")
                    // Returning from withContext stops the remaining chunks, while rows from
                    // chunks already acknowledged keep the statuses processAck wrote.
                    return@withContext Result.failure(error)
                }
                lastAck = ack
                processAck(batch, localDeviceId, ack)
            }

            // Only the last chunk's ack is returned; earlier acks were used only to update row
            // statuses.
            Result.success(lastAck ?: createEmptyAck())
        } catch (exception: Exception) {
            AppLogger.e(TAG, "uploadPendingRecords: exception", exception)
            Result.failure(exception)
        }
    }

    override suspend fun getPendingCount(): Int = withContext(dispatcherProvider.io) {
        dailyAnalysisDao.countPendingUpload()
    }

    private suspend fun processAck(
        records: List<DailyAnalysisEntity>,
        localDeviceId: String?,
        ack: BatchAckData
    ) {
        val now = System.currentTimeMillis()
        val ackedIds = ack.ackedClientRecordIds.toSet()
        val errorIds = ack.errors.map { it.clientRecordId }.toSet()
        records.forEach { record ->
            val clientRecordId = record.clientRecordId(localDeviceId)
            // A record found in neither set keeps its current status. One found in both is marked
            // done, because the acked branch is checked first.
            when {
                ackedIds.contains(clientRecordId) ->
                    dailyAnalysisDao.updateUploadStatus(record.id, UPLOAD_STATUS_DONE, now)
                errorIds.contains(clientRecordId) ->
                    dailyAnalysisDao.updateUploadStatus(record.id, UPLOAD_STATUS_FAILED, now)
            }
        }
    }

    private fun DailyAnalysisEntity.toDto(localDeviceId: String?): DailyHealthAnalysisRecordDto {
        return DailyHealthAnalysisRecordDto(
            clientRecordId = clientRecordId(localDeviceId),
            metricType = metricType,
            analysisDate = analysisDate,
            score = score.toLong(),
            status = status,
            resultJson = resultJson,
            resultKeyJson = DailyHealthAnalysisResultKeyExtractor.extract(resultJson),
            clientCreatedAt = createdAt,
            clientUpdatedAt = updatedAt
        )
    }

    /**
     * The id must match what the server echoes in ackedClientRecordIds and errors. For example,
     * userId 7 with device dev1 gives dha_7_dev1_ followed by the analysis date and metric type.
     * If both device ids are null, the template inserts the text null.
     */
    private fun DailyAnalysisEntity.clientRecordId(localDeviceId: String?): String {
        // A blank or missing record device id falls back to the local device id
        val resolvedDeviceId = deviceId.takeUnless { it.isNullOrBlank() } ?: localDeviceId
        return "dha_${userId}_${resolvedDeviceId}_${analysisDate}_${metricType}"
    }

    private suspend fun uploadBatch(req: UploadDailyHealthAnalysisBatchReq): Result<BatchAckData> {
        return try {
            val response = dataApi.uploadDailyHealthAnalysisBatch(req)
            // Only a response code of "0" counts as success; any other code becomes a
            // CloudHealthException carrying that code.
            if (response.code != "0") {
                Result.failure(CloudHealthException("上传失败: ${response.message}", code = response.code))
            } else {
                // A success with no data yields an empty ack, so processAck then leaves every row
                // unchanged.
                Result.success(response.data ?: createEmptyAck())
            }
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    /**
     * Acts as the neutral result when nothing was pending or nothing came back: it has status
     * EMPTY, zero counts and no ids.
     */
    private fun createEmptyAck(): BatchAckData {
        return BatchAckData(
            batchId = "",
            status = "EMPTY",
            totalCount = 0,
            acceptedCount = 0,
            failedCount = 0,
            duplicatedCount = 0,
            ackedClientRecordIds = emptyList(),
            errors = emptyList()
        )
    }

    companion object {
        private const val TAG = "DailyHealthAnalysisBatchRepository"
        private const val RECORD_TYPE = "DAILY_HEALTH_ANALYSIS"
        private const val BATCH_SIZE = 100
        /**
         * These values are written to the row's upload status column, with 1 for acknowledged and
         * 2 for rejected by the server.
         */
        private const val UPLOAD_STATUS_DONE = 1
        private const val UPLOAD_STATUS_FAILED = 2
    }
}
