/*
 * Uploads a device's pending health records to the cloud in batches and marks the records the
 * server acknowledges. Subclasses supply the record-specific hooks: loading and counting pending
 * entities, mapping them to DTOs, building and sending a request, and updating upload status.
 * uploadPendingRecords loads pending entities and splits them into chunks. It passes each chunk's
 * DTOs to the shared uploader together with the ID, request and upload hooks, then marks
 * acknowledged entities before moving to the next chunk. Database and network work runs on the IO
 * dispatcher.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.remote.dto.BatchAckData
import kotlinx.coroutines.withContext

/**
 * Entity is the local row, Dto its wire form and Req the request body; the base class converts
 * between them only through the abstract hooks below.
 */
abstract class BaseHealthBatchRepository<Entity, Dto : Any, Req : Any>(
    private val cloudSyncBatchDao: CloudSyncBatchDao,
    protected val cloudBatchUploader: CloudBatchUploader,
    internal val dispatcherProvider: DispatcherProvider,
    protected val userId: Long,
    internal val recordType: String,
    internal val tag: String,
) : HealthBatchRepository {

    protected abstract suspend fun getPendingRecords(deviceId: String): List<Entity>

    protected abstract fun extractEntityId(entity: Entity): String

    protected abstract fun entityToDto(entity: Entity): Dto

    protected abstract fun extractRecordId(dto: Dto): String

    protected abstract fun buildRequest(batchId: String, serverDeviceId: String, createdAt: Long, records: List<Dto>): Req

    protected abstract suspend fun uploadBatch(req: Req): Result<BatchAckData>

    protected abstract suspend fun updateUploadStatus(entity: Entity, status: Int)

    protected abstract suspend fun countPendingRecords(): Int

    override suspend fun getPendingCount(): Int =
        withContext(dispatcherProvider.io) { countPendingRecords() }

    /**
     * Returned when nothing is pending, so callers get a success with zero counts instead of a
     * failure.
     */
    protected fun createEmptyAck() = BatchAckData(
        batchId = "",
        status = "EMPTY",
        acceptedCount = 0,
        duplicatedCount = 0,
        totalCount = 0,
        failedCount = 0,
        ackedClientRecordIds = emptyList(),
        errors = emptyList(),
    )

    override suspend fun uploadPendingRecords(localDeviceId: String, serverDeviceId: String): Result<BatchAckData> = withContext(dispatcherProvider.io) {
        try {
            val records = getPendingRecords(localDeviceId)
            if (records.isEmpty()) {
                AppLogger.i(tag, "uploadPendingRecords: no pending $recordType records")
                return@withContext Result.success(createEmptyAck())
            }

            // Chunks hold at most 100 records, so 250 pending records become batches of 100, 100
            // and 50.
            val chunks = records.chunked(100)
            var lastAck: BatchAckData? = null

            for ((index, chunk) in chunks.withIndex()) {
                AppLogger.i(tag, "uploadPendingRecords: processing batch ${index + 1}/${chunks.size}, count=${chunk.size}")

                val dtos = chunk.map { entityToDto(it) }
                val result = cloudBatchUploader.uploadBatch(
                    recordType = recordType,
                    localDeviceId = localDeviceId,
                    serverDeviceId = serverDeviceId,
                    records = dtos,
                    recordIdExtractor = ::extractRecordId,
                    requestBuilder = ::buildRequest,
                    uploadCall = ::uploadBatch
                )

                // The first failing chunk ends the whole upload: chunks already processed keep
                // their marked status, and later chunks are never sent.
                result.onFailure { e ->
                    AppLogger.e(tag, "uploadPendingRecords: batch ${index + 1} failed", e)
                    return@withContext Result.failure(e)
                }
                lastAck = result.getOrThrow()
                processAcknowledgedRecords(chunk, lastAck!!)
            }

            // The accepted and duplicated counts logged and returned come from the final chunk's
            // ack alone.
            val finalAck = lastAck
            if (finalAck != null) {
                AppLogger.i(tag, "uploadPendingRecords: completed, total accepted=${finalAck.acceptedCount}, duplicated=${finalAck.duplicatedCount}")
                return@withContext Result.success(finalAck)
            }
            return@withContext Result.failure(CloudHealthException("上传未完成"))
        } catch (e: CloudHealthException) {
            throw e
        } catch (e: Exception) {
            AppLogger.e(tag, "uploadPendingRecords: exception", e)
            return@withContext Result.failure(e)
        }
    }

    /**
     * 统一处理 ack：成功 + 非可重试失败均标记为已处理（状态 1）
     * 只有可重试失败才保留原状态，等待下次重试
     */
    private suspend fun processAcknowledgedRecords(records: List<Entity>, ack: BatchAckData) = withContext(dispatcherProvider.io) {
        // 收集已成功 + 非可重试失败的 ID
        val handledIds = (ack.ackedClientRecordIds + ack.errors.filter { !it.retryable }.map { it.clientRecordId }).toSet()

        if (handledIds.isNotEmpty() && ack.errors.any { !it.retryable }) {
            // 非可重试失败：记录告警但仍标记为已处理
            AppLogger.w(tag, "uploadPendingRecords: mark non-retryable failed records as handled, count=${ack.errors.count { !it.retryable }}")
        }

        // Entities that are absent from the ack also keep their current status.
        records.forEach { record ->
            if (extractEntityId(record) in handledIds) {
                updateUploadStatus(record, 1)
            }
        }
    }
}
