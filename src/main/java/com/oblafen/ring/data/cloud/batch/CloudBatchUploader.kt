package com.oblafen.ring.data.cloud.batch

import com.google.gson.Gson
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.cloud.CloudDeviceException
import com.oblafen.ring.data.cloud.CloudProfileException
import com.oblafen.ring.data.local.dao.CloudSyncBatchDao
import com.oblafen.ring.data.local.entity.CloudSyncBatchEntity
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.BatchError
import com.oblafen.ring.data.remote.error.isPermanentBusinessError
import com.oblafen.ring.data.remote.error.isRetryableHttpStatus
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * 通用批量上传引擎
 *
 * 封装批量上传的核心流程：
 * 1. 创建批次记录（status=1 UPLOADING）
 * 2. 调用 API 执行实际上传
 * 3. 处理成功：更新为 status=2
 * 4. 处理失败：更新为 status=3（可重试）或 status=4（不可重试）
 *
 * 重试策略：平方退避 min(30s × attemptCount², 300s)，最多 5 次
 */
class CloudBatchUploader(
    private val cloudSyncBatchDao: CloudSyncBatchDao,
    private val dispatcherProvider: DispatcherProvider
) {
    /**
     * One Gson instance is shared by every uploader, and it only serializes the record id list.
     */
    companion object {
        private const val TAG = "CloudBatchUploader"

        private val gson = Gson()
    }

    /**
     * 执行批量上传
     *
     * @param recordType 数据类型标识
     * @param localDeviceId 本地设备 ID
     * @param serverDeviceId 绑定设备 ID
     * @param records 待上传的记录列表
     * @param recordIdExtractor 从 Dto 中提取 recordId 的函数
     * @param requestBuilder 构建 Request 的函数
     * @param uploadCall 实际调用 API 的函数
     * @return 上传结果
     */
    suspend fun <Req : Any, Dto : Any> uploadBatch(
        recordType: String,
        localDeviceId: String,
        serverDeviceId: String,
        records: List<Dto>,
        recordIdExtractor: (Dto) -> String,
        requestBuilder: (String, String, Long, List<Dto>) -> Req,
        uploadCall: suspend (Req) -> Result<BatchAckData>
    ): Result<BatchAckData> = withContext(dispatcherProvider.io) {
        // An empty list writes no batch row and makes no call. The ack has an empty batchId and
        // status EMPTY, so no stored row exists under that id.
        if (records.isEmpty()) {
            return@withContext Result.success(
                BatchAckData(
                    batchId = "",
                    status = "EMPTY",
                    totalCount = 0,
                    acceptedCount = 0,
                    duplicatedCount = 0,
                    failedCount = 0,
                    ackedClientRecordIds = emptyList(),
                    errors = emptyList()
                )
            )
        }

        // The same id is stored in the row and handed to requestBuilder.
        val batchId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Ids are stored as a JSON string array in list order with duplicates kept, e.g.
        // ["a","b"].
        val recordIds = records.map(recordIdExtractor)
        val recordIdsJson = gson.toJson(recordIds)

        // 步骤 1: 创建批次记录（status=1 UPLOADING）
        val batchEntity = CloudSyncBatchEntity(
            batchId = batchId,
            recordType = recordType,
            localDeviceId = localDeviceId,
            serverDeviceId = serverDeviceId,
            recordIdsJson = recordIdsJson,
            state = 0, // CREATED
            attemptCount = 0,
            nextRetryAt = now,
            lastHttpStatus = null,
            lastErrorCode = null,
            lastErrorMessage = null,
            createdAt = now,
            updatedAt = now
        )
        cloudSyncBatchDao.upsert(batchEntity)
        // The row is written as CREATED and then moved straight to UPLOADING with attemptCount 1.
        // Failure handling counts later attempts up from this 1.
        cloudSyncBatchDao.updateState(
            batchId = batchId,
            status = 1, // UPLOADING
            attemptCount = 1,
            nextRetryAt = now,
            httpStatus = null,
            errorCode = null,
            errorMessage = null,
            updatedAt = now
        )

        // 步骤 2: 执行上传
        try {
            // Building the request sits inside try, so a throwing builder or call is recorded as a
            // failure, the same as a failed Result.
            val request = requestBuilder(batchId, serverDeviceId, now, records)
            val result = uploadCall(request)

            result.fold(
                onSuccess = { ackData ->
                    // 步骤 3: 处理 ack 结果
                    processBatchAck(batchId, ackData)
                    Result.success(ackData)
                },
                onFailure = { error ->
                    // 步骤 4: 处理失败
                    handleUploadFailure(batchId, recordIds, error)
                }
            )
        } catch (e: Exception) {
            handleUploadFailure(batchId, recordIds, e)
        }
    }

    /**
     * 处理批量上传 ack 结果
     *
     * - failedCount 为 0 时标记为成功
     * - 否则按错误是否可重试分类
     */
    private suspend fun processBatchAck(batchId: String, ack: BatchAckData) {
        val now = System.currentTimeMillis()

        // Full success needs a nonzero total. A zero total, or failures reported with an empty
        // error list, match no branch and leave the row at UPLOADING.
        if (ack.failedCount == 0L && ack.totalCount > 0) {
            // 全部成功
            cloudSyncBatchDao.updateState(
                batchId = batchId,
                status = 2, // SUCCESS
                attemptCount = 1,
                nextRetryAt = now,
                httpStatus = 200,
                errorCode = "0",
                errorMessage = null,
                updatedAt = now
            )
        } else if (ack.errors.isNotEmpty()) {
            // 有失败记录，按错误码分类
            val retryableErrors = ack.errors.filter { it.retryable }
            val nonRetryableErrors = ack.errors.filter { !it.retryable }

            // Any retryable error marks the whole batch FAILED, even when non-retryable errors are
            // also present. The next retry is set 30 s ahead.
            if (retryableErrors.isNotEmpty()) {
                // 可重试：状态标为 FAILED，下次重试
                cloudSyncBatchDao.updateState(
                    batchId = batchId,
                    status = 3, // FAILED
                    attemptCount = 1,
                    nextRetryAt = calculateNextRetryTime(1),
                    httpStatus = 200,
                    errorCode = retryableErrors.first().code,
                    errorMessage = "${retryableErrors.size}条记录需要重试",
                    updatedAt = now
                )
            } else if (nonRetryableErrors.isNotEmpty()) {
                // 不可重试：标记为 DEAD
                cloudSyncBatchDao.updateState(
                    batchId = batchId,
                    status = 4, // DEAD
                    attemptCount = 1,
                    nextRetryAt = now,
                    httpStatus = 200,
                    errorCode = nonRetryableErrors.first().code,
                    errorMessage = nonRetryableErrors.first().message,
                    updatedAt = now
                )
            } else {
                // 兜底：标记为 SUCCESS
                cloudSyncBatchDao.updateState(
                    batchId = batchId,
                    status = 2, // SUCCESS
                    attemptCount = 1,
                    nextRetryAt = now,
                    httpStatus = 200,
                    errorCode = "0",
                    errorMessage = null,
                    updatedAt = now
                )
            }
        }
    }

    /**
     * 处理上传失败（网络错误、HTTP 错误等）
     *
     * A batch the server refused for good goes DEAD at once, and its records come back as
     * non-retryable errors of a successful result, so the repositories mark them handled instead
     * of sending them again in a new batch.
     */
    private suspend fun handleUploadFailure(batchId: String, recordIds: List<String>, error: Throwable): Result<BatchAckData> {
        val now = System.currentTimeMillis()
        // If the row is missing, nothing is updated or logged.
        val existingBatch = cloudSyncBatchDao.getById(batchId) ?: return Result.failure(error)
        val nextAttempt = existingBatch.attemptCount + 1
        val refused = error.isRefusedForGood()

        // A stored count of 1 after the first send gives 2 here. A batch goes DEAD once the stored
        // count has reached 4, or at once when refused for good. Earlier failures wait 120 s,
        // 270 s, then 300 s.
        if (refused || nextAttempt >= 5) {
            // 最大重试次数已达或被永久拒绝，标记为 DEAD
            cloudSyncBatchDao.updateState(
                batchId = batchId,
                status = 4, // DEAD
                attemptCount = nextAttempt,
                nextRetryAt = now,
                httpStatus = null,
                errorCode = if (refused) error.serverCode() else "10000",
                errorMessage = error.message ?: "上传失败",
                updatedAt = now
            )
        } else {
            // 标记为 FAILED，计算下次重试时间
            val nextRetryAt = calculateNextRetryTime(nextAttempt)
            cloudSyncBatchDao.updateState(
                batchId = batchId,
                status = 3, // FAILED
                attemptCount = nextAttempt,
                nextRetryAt = nextRetryAt,
                httpStatus = null,
                errorCode = null,
                errorMessage = error.message ?: "上传失败",
                updatedAt = now
            )
        }

        AppLogger.e(TAG, "uploadBatch failed: batchId=$batchId, attempt=$nextAttempt, refused=$refused, error=${error.message}")
        if (!refused) return Result.failure(error)
        val errors = recordIds.map { BatchError(it, error.serverCode(), error.message.orEmpty(), retryable = false) }
        return Result.success(BatchAckData(batchId, "FAILED", errors.size.toLong(), 0, 0, errors.size.toLong(), emptyList(), errors))
    }

    /**
     * 计算下次重试时间
     *
     * 平方退避：min(30s × attemptCount², 300s)
     * attempt=1: 30s, attempt=2: 120s, attempt=3: 270s, attempt=4: 300s(cap), attempt=5: 300s(cap)
     */
    internal fun calculateNextRetryTime(attemptCount: Int): Long {
        val baseDelayMs = 30_000L
        val maxDelayMs = 300_000L
        // This is Long arithmetic. For example, attempt 4 gives 30 000 × 16 = 480 000 ms, capped
        // to 300 000. Attempt 0 adds no delay.
        val delayMs = min(baseDelayMs * attemptCount * attemptCount, maxDelayMs)
        return System.currentTimeMillis() + delayMs
    }
}

/** The server's code of a failed call: the HTTP status, or the business code the failure carries. */
internal fun Throwable.serverCode(): String = when (this) {
    is HttpException -> code().toString()
    is CloudHealthException -> code
    is CloudProfileException -> code
    is CloudDeviceException -> code
    else -> ""
}

/** Refused for good: a status isRetryableHttpStatus refuses, or a permanent business error. */
internal fun Throwable.isRefusedForGood(): Boolean =
    if (this is HttpException) !isRetryableHttpStatus(code()) else isPermanentBusinessError(serverCode())
