/*
 * Feeds locally stored blood lipid readings into the batch upload flow of
 * BaseHealthBatchRepository, under the "BLOOD_LIPID" type. The hooks map entities to
 * BloodLipidRecordDto keyed by localId, build an UploadBloodLipidBatchReq and post it via
 * SyncServerDataApi. The resulting upload status is written back through BloodLipidDao.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.BloodLipidDao
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.entity.BloodLipidEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.BloodLipidRecordDto
import com.oblafen.ring.data.remote.dto.UploadBloodLipidBatchReq

class BloodLipidBatchRepository(
    private val api: SyncServerDataApi,
    private val dao: BloodLipidDao,
    batchDao: CloudSyncBatchDao,
    uploader: CloudBatchUploader,
    dispatcher: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<BloodLipidEntity, BloodLipidRecordDto, UploadBloodLipidBatchReq>(
    batchDao,
    uploader,
    dispatcher,
    userId,
    "BLOOD_LIPID",
    "BloodLipidBatchRepository"
) {
    override fun extractEntityId(entity: BloodLipidEntity) = entity.localId

    /**
     * The entity's timestamp becomes recordedAt, and the integer measureMode is widened to Long.
     */
    override fun entityToDto(entity: BloodLipidEntity) = BloodLipidRecordDto(
        clientRecordId = entity.localId,
        sdkRecordId = entity.sdkRecordId,
        recordedAt = entity.timestamp,
        totalCholesterolMmol = entity.totalCholesterolMmol,
        measureMode = entity.measureMode.toLong(),
        source = entity.source,
        clientCreatedAt = entity.createdAt,
        clientUpdatedAt = entity.updatedAt
    )

    override fun extractRecordId(dto: BloodLipidRecordDto) = dto.clientRecordId

    override fun buildRequest(
        batchId: String,
        serverDeviceId: String,
        createdAt: Long,
        records: List<BloodLipidRecordDto>
    ) = UploadBloodLipidBatchReq(batchId, serverDeviceId, createdAt, records)

    /**
     * runCatching turns both a thrown CloudHealthException for a non-"0" code and any failure from
     * the API call into Result.failure. A null payload on success becomes the ack from
     * createEmptyAck.
     */
    override suspend fun uploadBatch(req: UploadBloodLipidBatchReq) = runCatching {
        val resp = api.uploadBloodLipidBatch(req)
        if (resp.code != "0") throw CloudHealthException(resp.message, code = resp.code)
        resp.data ?: createEmptyAck()
    }

    override suspend fun updateUploadStatus(entity: BloodLipidEntity, status: Int) {
        // Besides the new status, updatedAt is stamped with the current time, and the single
        // entity goes through upsertAll as a one-element list.
        dao.upsertAll(listOf(entity.copy(uploadStatus = status, updatedAt = System.currentTimeMillis())))
    }

    override suspend fun getPendingRecords(deviceId: String): List<BloodLipidEntity> {
        // Selection is left to the DAO query, called with this repository's userId, the device id
        // and 500.
        return dao.getPending(userId, deviceId, 500)
    }

    override suspend fun countPendingRecords(): Int {
        return dao.countPending(userId)
    }
}
