/*
 * Counts and uploads pending sport realtime samples for one user and device. uploadPendingRecords
 * gives uploadSportPages a page reader, a DTO converter and an upload call. A response is a
 * success only when its code is "0" and it carries data; any other failure keeps the server
 * message and code. Each acknowledgement is split by sportAckDisposition, and the DAO then marks
 * the listed ids.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.SportRealtimeSampleDao
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.UploadSportRealtimeBatchReq
import kotlinx.coroutines.withContext

class SportRealtimeSampleBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val dao: SportRealtimeSampleDao,
    private val cloudBatchUploader: CloudBatchUploader,
    private val dispatcherProvider: DispatcherProvider,
    private val userId: Long,
    private val deviceId: String
) : HealthBatchRepository {
    /**
     * The count is limited to the constructor's userId and deviceId and runs on the IO dispatcher.
     */
    override suspend fun getPendingCount(): Int = withContext(dispatcherProvider.io) {
        dao.countPending(userId, deviceId)
    }

    override suspend fun uploadPendingRecords(
        localDeviceId: String,
        serverDeviceId: String
    ): Result<BatchAckData> = withContext(dispatcherProvider.io) {
        // Pages are read 100 rows at a time, and each sample's (bucketStartTime, localId) pair is
        // supplied as its cursor. The localDeviceId and serverDeviceId arguments go only into the
        // upload request, while DAO reads use the constructor's ids.
        uploadSportPages(
            recordType = RECORD_TYPE,
            cloudBatchUploader = cloudBatchUploader,
            localDeviceId = localDeviceId,
            serverDeviceId = serverDeviceId,
            fetchPage = { factor, cursor -> dao.findPending(userId, deviceId, factor, cursor, 100) },
            cursor = { sample -> sample.bucketStartTime to sample.localId },
            toDto = ::sportRealtimeSampleDto,
            dtoId = { it.clientRecordId },
            upload = { ld, sd, tz, records ->
                val ack = dataApi.uploadSportRealtimeBatch(
                    UploadSportRealtimeBatchReq(ld, sd, tz, records)
                )
                if (ack.code == "0") ack.data?.let { Result.success(it) }
                    ?: Result.failure(CloudHealthException("上传运动Sample失败: ACK为空"))
                else Result.failure(CloudHealthException("上传运动Sample失败: ${ack.message}", code = ack.code))
            },
            handleAck = { ack ->
                val result = sportAckDisposition(ack)
                if (result.ackedIds.isNotEmpty()) {
                    // Acked ids get status 1 and permanent ids get status 2. This handler leaves
                    // ids in neither list unchanged.
                    dao.markUploadStatuses(
                        result.ackedIds,
                        1
                    )
                }
                if (result.permanentIds.isNotEmpty()) {
                    dao.markUploadStatuses(
                        result.permanentIds,
                        2
                    )
                }
            }
        )
    }

    companion object {
        private const val RECORD_TYPE = "SPORT_REALTIME_SAMPLE"
    }
}
