/*
 * Uploads pending sport sessions for one user and device to the sync server and records the
 * server's per-record verdicts locally. Pending rows are read from the session DAO in pages and
 * turned into DTOs. Each page is sent through the sync API. The acknowledgement is then turned
 * into upload-status updates. Rejected sessions also mark their realtime samples, so the two DAOs
 * stay consistent.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.SportRealtimeSampleDao
import com.oblafen.ring.data.local.dao.SportSessionDao
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.UploadSportSessionBatchReq
import kotlinx.coroutines.withContext

class SportSessionBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val dao: SportSessionDao,
    private val sampleDao: SportRealtimeSampleDao,
    private val cloudBatchUploader: CloudBatchUploader,
    private val dispatcherProvider: DispatcherProvider,
    private val userId: Long,
    private val deviceId: String,
) : HealthBatchRepository {

    companion object {

        private const val RECORD_TYPE = "SPORT_SESSION"
    }

    /**
     * Counts only rows for the constructor's userId and deviceId, read on the io dispatcher.
     */
    override suspend fun getPendingCount(): Int = withContext(dispatcherProvider.io) {
        dao.countPending(userId, deviceId)
    }

    override suspend fun uploadPendingRecords(localDeviceId: String, serverDeviceId: String): Result<BatchAckData> =
        withContext(dispatcherProvider.io) {
            // The (startTime, localId) pair taken from a record is the key that fetchPage gets, so
            // each read returns up to 100 pending rows that come after that record.
            uploadSportPages(
                recordType = RECORD_TYPE,
                cloudBatchUploader = cloudBatchUploader,
                localDeviceId = localDeviceId,
                serverDeviceId = serverDeviceId,
                fetchPage = { afterStartTime, afterLocalId ->
                    dao.findPending(userId, deviceId, afterStartTime, afterLocalId, 100)
                },
                cursor = { it.startTime to it.localId },
                toDto = ::sportSessionDto,
                dtoId = { it.clientRecordId },
                upload = { batchId, traceId, seq, records ->
                    val resp =
                        dataApi.uploadSportSessionBatch(UploadSportSessionBatchReq(batchId, traceId, seq, records))
                    if (resp.code == "0") {
                        // A success code with a null ACK body still counts as a failed upload.
                        resp.data?.let { Result.success(it) }
                            ?: Result.failure(CloudHealthException("上传运动Session失败: ACK为空"))
                    } else {
                        // The server's code is kept on the exception next to its message.
                        Result.failure(CloudHealthException("上传运动Session失败: ${resp.message}", code = resp.code))
                    }
                },
                handleAck = { data ->
                    val plan = sportAckDisposition(data)
                    // Upload status 1: acknowledged, 2: permanently rejected
                    if (plan.ackedIds.isNotEmpty()) {
                        dao.markUploadStatuses(plan.ackedIds, 1)
                    }
                    if (plan.permanentIds.isNotEmpty()) {
                        dao.markUploadStatuses(plan.permanentIds, 2)
                        // Samples whose parent session was permanently rejected are marked as
                        // blocked by that session's id.
                        sampleDao.markBlockedByParentSessionIds(plan.permanentIds)
                    }
                },
            )
        }
}
