/*
 * Adapts locally stored activity records to the batch upload flow of BaseHealthBatchRepository,
 * under the "ACTIVITY" type. The hooks read pending records from ActivityRecordDao, map them to
 * DTOs keyed by localId, wrap them in an UploadActivityBatchReq and send it through
 * SyncServerDataApi. Upload status is then written back through the same DAO.
 */
package com.oblafen.ring.data.cloud.batch

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.ActivityRecordDao
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.entity.ActivityRecordEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.ActivityRecordDto
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.UploadActivityBatchReq

class ActivityBatchRepository(
    private val dataApi: SyncServerDataApi,
    private val activityRecordDao: ActivityRecordDao,
    cloudSyncBatchDao: CloudSyncBatchDao,
    cloudBatchUploader: CloudBatchUploader,
    dispatcherProvider: DispatcherProvider,
    userId: Long
) : BaseHealthBatchRepository<ActivityRecordEntity, ActivityRecordDto, UploadActivityBatchReq>(
    cloudSyncBatchDao,
    cloudBatchUploader,
    dispatcherProvider,
    userId,
    "ACTIVITY",
    "ActivityBatchRepository"
) {
    override fun extractEntityId(entity: ActivityRecordEntity) = entity.localId

    /**
     * Integer step, distance and calorie values are widened to Long. clientRecordId reuses
     * localId, so extractEntityId and extractRecordId return the same id for one record.
     */
    override fun entityToDto(entity: ActivityRecordEntity) = ActivityRecordDto(
        clientRecordId = entity.localId,
        sdkRecordId = entity.sdkRecordId,
        startTime = entity.startTime,
        endTime = entity.endTime,
        steps = entity.steps.toLong(),
        distanceMeters = entity.distanceMeters.toLong(),
        caloriesKcal = entity.caloriesKcal.toLong(),
        source = entity.source,
        clientCreatedAt = entity.createdAt,
        clientUpdatedAt = entity.updatedAt
    )

    override fun extractRecordId(dto: ActivityRecordDto) = dto.clientRecordId

    override fun buildRequest(
        batchId: String,
        serverDeviceId: String,
        createdAt: Long,
        records: List<ActivityRecordDto>
    ) = UploadActivityBatchReq(batchId, serverDeviceId, createdAt, records)

    override suspend fun uploadBatch(req: UploadActivityBatchReq): Result<BatchAckData> = try {
        val resp = dataApi.uploadActivityBatch(req)
        // Any response code other than the string "0" is a failure, and the server code is kept on
        // the CloudHealthException.
        if (resp.code != "0") {
            Result.failure(CloudHealthException("上传失败: ${resp.message}", code = resp.code))
        } else {
            // A success with a null payload still yields an ack, built by createEmptyAck.
            Result.success(resp.data ?: createEmptyAck())
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun updateUploadStatus(entity: ActivityRecordEntity, status: Int) {
        // Only uploadStatus changes here; updatedAt keeps its old value.
        activityRecordDao.upsert(entity.copy(uploadStatus = status))
    }

    /**
     * The query spans every timestamp from 0 to Long.MAX_VALUE for this user and device, and
     * pending rows are picked out in memory, so all matching rows are loaded first.
     */
    override suspend fun getPendingRecords(deviceId: String): List<ActivityRecordEntity> {
        // upload status 0 marks records not yet uploaded
        return activityRecordDao.getRange(userId, deviceId, 0L, Long.MAX_VALUE)
            .filter { it.uploadStatus == 0 }
    }

    override suspend fun countPendingRecords(): Int {
        return activityRecordDao.countPending()
    }
}
