/*
 * Uploads a user's pending sleep sessions, each with its stages attached, to the cloud in chunks
 * of 100. uploadPendingRecords loads sessions with uploadStatus 0 and fetches all their stages in
 * one query. Each chunk then goes through uploadSleepRecords, which builds the DTOs with toDto and
 * passes them to cloudBatchUploader, with uploadBatch as the network call. Sessions the server
 * acknowledges are upserted with status 1. The generic entityToDto path is not used, because
 * stages must be loaded with a suspend call before any DTO is built.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.dao.SleepSessionDao
import com.oblafen.ring.data.local.dao.SleepStageDao
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.SleepRecordDto
import com.oblafen.ring.data.remote.dto.SleepStageRecordDto
import com.oblafen.ring.data.remote.dto.UploadSleepBatchReq

/**
 * 睡眠数据批量上传仓库
 *
 * 负责从本地数据库批量上传睡眠会话和阶段数据到云端
 */
class SleepBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val sleepSessionDao: SleepSessionDao,
    private val sleepStageDao: SleepStageDao,
    cloudSyncBatchDao: CloudSyncBatchDao,
    cloudBatchUploader: CloudBatchUploader,
    dispatcherProvider: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<SleepSessionEntity, SleepRecordDto, UploadSleepBatchReq>(
    cloudSyncBatchDao = cloudSyncBatchDao,
    cloudBatchUploader = cloudBatchUploader,
    dispatcherProvider = dispatcherProvider,
    userId = userId,
    recordType = "SLEEP",
    tag = "SleepBatchRepository"
) {

    override suspend fun getPendingRecords(deviceId: String): List<SleepSessionEntity> {
        // Reads every session for this user and device over the full time range and filters for
        // status 0 in memory, so the query cost grows with the whole history rather than with the
        // pending count.
        return sleepSessionDao.getRange(userId, deviceId, 0L, Long.MAX_VALUE)
            .filter { it.uploadStatus == 0 }
    }

    override suspend fun countPendingRecords(): Int {
        return sleepSessionDao.countPending()
    }

    override suspend fun updateUploadStatus(entity: SleepSessionEntity, status: Int) {
        // Upserts the whole copied entity, so every field in the stored row is replaced by this
        // snapshot, not only the status.
        sleepSessionDao.upsert(entity.copy(uploadStatus = status))
    }

    override fun entityToDto(entity: SleepSessionEntity): SleepRecordDto {
        // Always throws. The uploadPendingRecords override below never calls it and builds DTOs
        // through toDto instead.
        error("Sleep records need suspend stage loading")
    }

    override fun extractRecordId(dto: SleepRecordDto): String = dto.clientRecordId

    override fun extractEntityId(entity: SleepSessionEntity): String = entity.localId

    override fun buildRequest(
        batchId: String,
        serverDeviceId: String,
        createdAt: Long,
        records: List<SleepRecordDto>
    ): UploadSleepBatchReq {
        return UploadSleepBatchReq(
            clientBatchId = batchId,
            serverDeviceId = serverDeviceId,
            clientCreatedAt = createdAt,
            records = records
        )
    }

    override suspend fun uploadBatch(req: UploadSleepBatchReq): Result<BatchAckData> {
        return try {
            val resp = dataApi.uploadSleepBatch(req)
            // Only the string code "0" counts as success. A missing data body becomes an empty
            // ack, so the call still succeeds.
            if (resp.code == "0") {
                Result.success(resp.data ?: createEmptyAck())
            } else {
                Result.failure(CloudHealthException("上传失败: ${resp.message}", code = resp.code))
            }
        } catch (e: Exception) {
            // Thrown errors are returned as a failed Result instead of propagating to the caller.
            Result.failure(e)
        }
    }

    private suspend fun uploadSleepRecords(
        localDeviceId: String,
        serverDeviceId: String,
        records: List<SleepSessionEntity>,
        stagesBySession: Map<String, List<SleepStageEntity>>
    ): Result<BatchAckData> {
        val result = cloudBatchUploader.uploadBatch(
            recordType = "SLEEP",
            localDeviceId = localDeviceId,
            serverDeviceId = serverDeviceId,
            records = records.map { session ->
                toDto(session, stagesBySession[session.localId].orEmpty())
            },
            recordIdExtractor = { it.clientRecordId },
            requestBuilder = { batchId, deviceId, createdAt, dtoRecords ->
                UploadSleepBatchReq(
                    clientBatchId = batchId,
                    serverDeviceId = deviceId,
                    clientCreatedAt = createdAt,
                    records = dtoRecords
                )
            },
            uploadCall = { request -> uploadBatch(request) }
        )
        if (result.isFailure) {
            return result
        }

        val ackData = result.getOrThrow()
        // The set makes the membership check fast. Matching against localId works because toDto
        // sets clientRecordId to localId.
        val ackedClientRecordIds = ackData.ackedClientRecordIds.toSet()
        records.forEach { record ->
            if (record.localId in ackedClientRecordIds) {
                /**
                 * Only acknowledged sessions are marked 1. Unacknowledged ones stay at 0 and are
                 * picked up again on the next run.
                 */
                updateUploadStatus(record, 1)
            }
        }
        return result
    }

    private fun toDto(entity: SleepSessionEntity, stages: List<SleepStageEntity>): SleepRecordDto {
        return SleepRecordDto(
            clientRecordId = entity.localId,
            sdkRecordId = entity.sdkRecordId,
            sleepDate = entity.sleepDate.ifBlank { SleepSessionEntity.calcSleepDate(entity.endTime) },
            startTime = entity.startTime,
            endTime = entity.endTime,
            totalMinutes = entity.totalMinutes.toLong(),
            deepMinutes = entity.deepMinutes.toLong(),
            lightMinutes = entity.lightMinutes.toLong(),
            remMinutes = entity.remMinutes.toLong(),
            awakeMinutes = entity.awakeMinutes.toLong(),
            source = entity.source,
            clientCreatedAt = entity.createdAt,
            clientUpdatedAt = entity.updatedAt,
            stages = stages.map { it.toDto() }
        )
    }

    private fun SleepStageEntity.toDto(): SleepStageRecordDto {
        return SleepStageRecordDto(
            clientStageId = localId,
            stageType = stageType.toLong(),
            startTime = startTime,
            endTime = endTime,
            durationMinutes = durationMinutes.toLong()
        )
    }

    override suspend fun uploadPendingRecords(localDeviceId: String, serverDeviceId: String): Result<BatchAckData> {
        val pendingRecords = getPendingRecords(localDeviceId)
        if (pendingRecords.isEmpty()) {
            return Result.success(createEmptyAck())
        }

        // Loads stages for every pending session in one call and groups them by sessionLocalId, so
        // each chunk can look up its own stages from the shared map.
        val allStagesBySession = sleepStageDao.getBySessions(
            userId = userId,
            deviceId = localDeviceId,
            sessionLocalIds = pendingRecords.map { it.localId }
        ).groupBy { it.sessionLocalId }

        // Keeps only the last chunk's ack. For example, 250 pending sessions give chunks of 100,
        // 100 and 50, and only the ack for the final 50 is returned.
        var ackData: BatchAckData? = null

        pendingRecords.chunked(100).forEach { chunk ->
            val result = uploadSleepRecords(localDeviceId, serverDeviceId, chunk, allStagesBySession)
            result.fold(
                onSuccess = { ackData = it },
                onFailure = { return Result.failure(it) }
            )
        }

        // ackData is always set here, because the list is non-empty and every chunk succeeded; the
        // fallback only satisfies the nullable type.
        return Result.success(ackData ?: createEmptyAck())
    }
}
