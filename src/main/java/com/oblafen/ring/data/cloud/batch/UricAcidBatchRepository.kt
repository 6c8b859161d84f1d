/*
 * Uploads uric acid readings in batches by supplying the uric-acid specifics to
 * BaseHealthBatchRepository. Pending rows come from UricAcidDao, at most 500 per call. They are
 * converted to UricAcidRecordDto keyed by localId and sent through SyncServerDataApi. Status
 * updates are written back with a fresh updatedAt.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.dao.UricAcidDao
import com.oblafen.ring.data.local.entity.UricAcidEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.UploadUricAcidBatchReq
import com.oblafen.ring.data.remote.dto.UricAcidRecordDto

class UricAcidBatchRepository(
    private val api: SyncServerDataApi,
    private val dao: UricAcidDao,
    batchDao: CloudSyncBatchDao,
    uploader: CloudBatchUploader,
    dispatcher: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<UricAcidEntity, UricAcidRecordDto, UploadUricAcidBatchReq>(
    cloudSyncBatchDao = batchDao,
    cloudBatchUploader = uploader,
    dispatcherProvider = dispatcher,
    userId = userId,
    recordType = "URIC_ACID",
    tag = "UricAcidBatchRepository"
) {

    override fun entityToDto(entity: UricAcidEntity): UricAcidRecordDto {
        return UricAcidRecordDto(
            clientRecordId = entity.localId,
            sdkRecordId = entity.sdkRecordId,
            recordedAt = entity.timestamp,
            uricAcidUmol = entity.uricAcidUmol,
            measureMode = entity.measureMode.toLong(),
            source = entity.source,
            clientCreatedAt = entity.createdAt,
            clientUpdatedAt = entity.updatedAt
        )
    }

    /**
     * The entity id and the DTO record id are both localId, so the two can be matched one to one.
     */
    override fun extractEntityId(entity: UricAcidEntity): String = entity.localId
    override fun extractRecordId(dto: UricAcidRecordDto): String = dto.clientRecordId

    override suspend fun updateUploadStatus(entity: UricAcidEntity, status: Int) {
        // Stamps updatedAt with the current time along with the new status, and writes through
        // upsertAll with a one-element list.
        dao.upsertAll(listOf(entity.copy(uploadStatus = status, updatedAt = System.currentTimeMillis())))
    }

    override suspend fun getPendingRecords(deviceId: String): List<UricAcidEntity> {
        // Caps each fetch at 500 rows, while countPendingRecords counts for the same userId with
        // no device filter, so the count can exceed what one call returns.
        return dao.getPending(userId, deviceId, 500)
    }

    override suspend fun countPendingRecords(): Int {
        return dao.countPending(userId)
    }

    override fun buildRequest(
        batchId: String,
        serverDeviceId: String,
        createdAt: Long,
        records: List<UricAcidRecordDto>
    ): UploadUricAcidBatchReq {
        return UploadUricAcidBatchReq(
            batchId,
            serverDeviceId,
            createdAt,
            records
        )
    }

    override suspend fun uploadBatch(req: UploadUricAcidBatchReq): Result<BatchAckData> {
        // runCatching wraps any Throwable into the Result; a non-"0" code becomes
        // CloudHealthException with the server message and code, and null data falls back to
        // createEmptyAck().
        return runCatching {
            val response = api.uploadUricAcidBatch(req)
            if (response.code != "0") {
                throw CloudHealthException(response.message, code = response.code)
            }
            response.data ?: createEmptyAck()
        }
    }
}
