/*
 * Uploads locally stored ECG records that are pending a cloud upload, one at a time, and reports
 * the outcome as a single BatchAckData. Each record goes through three stages in order: the base
 * record, then the waveform JSON file, then the chart image file. Stored file paths are resolved
 * against filesDir. After each stage the record's upload state is written back through the DAO, so
 * a later run skips the base upload once a server id has been saved. The work runs on the IO
 * dispatcher.
 */
package com.oblafen.ring.data.cloud.batch

import android.util.Base64
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.cloud.CloudEcgRepository
import com.oblafen.ring.data.local.dao.EcgRecordDao
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import com.oblafen.ring.data.remote.dto.BatchAckData
import com.oblafen.ring.data.remote.dto.BatchError
import com.oblafen.ring.data.remote.dto.UploadEcgRecordData
import java.io.File
import kotlinx.coroutines.withContext

/**
 * Implements HealthBatchRepository for ECG records; the DAO supplies both the pending list and the
 * place where per-record progress is stored.
 */
class EcgUploadRepository(
    private val ecgRecordDao: EcgRecordDao,
    private val cloudEcgRepository: CloudEcgRepository,
    private val filesDir: File,
    private val dispatcherProvider: DispatcherProvider
) : HealthBatchRepository {

    /**
     * The count comes straight from the DAO and does not touch the network.
     */
    override suspend fun getPendingCount(): Int {
        return ecgRecordDao.countPendingCloudUploads()
    }

    /**
     * A failing record does not stop the loop; each failure becomes a retryable BatchError and the
     * rest are still tried, so the outer Result is a success even when every record fails.
     */
    override suspend fun uploadPendingRecords(
        localDeviceId: String,
        serverDeviceId: String
    ): Result<BatchAckData> = withContext(dispatcherProvider.io) {
        val records = ecgRecordDao.getPendingCloudUploads()

        // An empty queue gives status EMPTY with zero counts, not ACKED.
        if (records.isEmpty()) {
            AppLogger.i(TAG, "uploadPendingRecords: no pending ECG records")
            return@withContext Result.success(emptyAck())
        }

        var uploadedCount = 0L
        val errors = mutableListOf<BatchError>()

        records.forEach { record ->
            val result = uploadRecordWithFiles(
                serverDeviceId = serverDeviceId,
                record = record
            )

            if (result.isSuccess) {
                uploadedCount += 1
            } else {
                // This text is used only when the failure carries no exception message.
                val message = result.exceptionOrNull()?.message ?: "ECG 上传失败"
                errors += BatchError(
                    clientRecordId = record.clientRecordId,
                    code = "ECG_UPLOAD_FAILED",
                    message = message,
                    retryable = true
                )
            }
        }

        // For example, 3 records with 1 failure give totalCount 3, acceptedCount 2, failedCount 1
        // and status PARTIAL_FAILED.
        val status = if (errors.isEmpty()) {
            "ACKED"
        } else {
            "PARTIAL_FAILED"
        }

        // ackedClientRecordIds holds every record whose clientRecordId is in no error. If two
        // records share an id and one fails, both are left out, so the list can be shorter than
        // acceptedCount.
        Result.success(
            BatchAckData(
                batchId = "",
                status = status,
                totalCount = records.size.toLong(),
                acceptedCount = uploadedCount,
                duplicatedCount = 0,
                failedCount = errors.size.toLong(),
                ackedClientRecordIds = records
                    .filter { record -> errors.none { it.clientRecordId == record.clientRecordId } }
                    .map { it.clientRecordId },
                errors = errors
            )
        )
    }

    /**
     * Returns failure at the first stage that fails, after saving how far the record got; success
     * means the base record, the JSON and the image were all uploaded.
     */
    private suspend fun uploadRecordWithFiles(
        serverDeviceId: String,
        record: EcgRecordEntity
    ): Result<Unit> {
        // Skip the base record upload when it already has a server id
        val baseUploadData: UploadEcgRecordData? = if (
            record.uploadStatus == 1 &&
            !record.serverRecordId.isNullOrBlank()
        ) {
            // A null here means no base upload was made in this run, so the stored serverRecordId
            // and serverAiReportId are reused below.
            null
        } else {
            val baseResult = cloudEcgRepository.uploadRecord(
                serverDeviceId = serverDeviceId,
                record = record
            )

            // With no server id there is nothing to attach files to, so the record is given
            // uploadStatus 2, keeps its image status and stops here.
            if (baseResult.isFailure) {
                ecgRecordDao.updateUploadStatus(
                    localId = record.localId,
                    uploadStatus = 2,
                    imageUploadStatus = record.imageUploadStatus,
                    updatedAt = System.currentTimeMillis()
                )

                return Result.failure(
                    baseResult.exceptionOrNull() ?: IllegalStateException("ECG 基本数据上传失败")
                )
            }

            // A failure has already returned above, so this yields the uploaded record data.
            baseResult.getOrThrow()
        }

        // Prefers the id just returned by the server over the stored one; if both are null the
        // record fails without any DAO update.
        val serverRecordId = baseUploadData?.serverRecordId
            ?: record.serverRecordId
            ?: return Result.failure(IllegalStateException("ECG serverRecordId 为空"))

        val jsonStatus = record.imageUploadStatus

        val jsonResult = uploadWaveformJson(
            serverRecordId = serverRecordId,
            record = record
        )

        // Saves uploadStatus 1 with the server id so the next run skips the base upload, sets the
        // image status to 2 and does not attempt the image.
        if (jsonResult.isFailure) {
            ecgRecordDao.updateCloudUploadState(
                localId = record.localId,
                uploadStatus = 1,
                imageUploadStatus = 2,
                serverRecordId = serverRecordId,
                serverAiReportId = baseUploadData?.serverAiReportId ?: record.serverAiReportId,
                updatedAt = System.currentTimeMillis()
            )

            return Result.failure(
                jsonResult.exceptionOrNull() ?: IllegalStateException("ECG JSON 上传失败")
            )
        }

        // Reached only after the JSON upload succeeds.
        val imageResult = uploadChartImage(
            serverRecordId = serverRecordId,
            record = record
        )

        // Written whether or not the image succeeds. Only the base stage can be skipped on a
        // retry, so a retry after an image failure sends the JSON again.
        ecgRecordDao.updateCloudUploadState(
            localId = record.localId,
            uploadStatus = 1,
            imageUploadStatus = if (imageResult.isSuccess) {
                1
            } else {
                2
            },
            serverRecordId = serverRecordId,
            serverAiReportId = baseUploadData?.serverAiReportId ?: record.serverAiReportId,
            updatedAt = System.currentTimeMillis()
        )

        // Only this path counts toward acceptedCount in uploadPendingRecords.
        return if (imageResult.isSuccess) {
            AppLogger.i(TAG, "ECG upload success: localId=${record.localId}, serverRecordId=$serverRecordId")
            Result.success(Unit)
        } else {
            Result.failure(
                imageResult.exceptionOrNull() ?: IllegalStateException("ECG 图片上传失败")
            )
        }
    }

    /**
     * A null path or a missing file fails before any network call; the whole file is read into
     * memory as text.
     */
    private suspend fun uploadWaveformJson(
        serverRecordId: String,
        record: EcgRecordEntity
    ): Result<Unit> {
        val jsonPath = record.waveformJsonPath
            ?: return Result.failure(IllegalStateException("ECG JSON 路径为空"))

        val jsonFile = File(filesDir, jsonPath)

        if (!jsonFile.exists()) {
            return Result.failure(IllegalStateException("ECG JSON 文件不存在: ${jsonFile.absolutePath}"))
        }

        return cloudEcgRepository.uploadWaveformJson(
            serverRecordId = serverRecordId,
            fileName = jsonFile.name,
            contentJson = jsonFile.readText(),
            clientUpdatedAt = record.updatedAt
        )
    }

    /**
     * Uses the same path checks as the JSON upload; the bytes are Base64-encoded with NO_WRAP, so
     * the payload has no line breaks.
     */
    private suspend fun uploadChartImage(
        serverRecordId: String,
        record: EcgRecordEntity
    ): Result<Unit> {
        val imagePath = record.chartImagePath
            ?: return Result.failure(IllegalStateException("ECG 图片路径为空"))

        val imageFile = File(filesDir, imagePath)

        if (!imageFile.exists()) {
            return Result.failure(IllegalStateException("ECG 图片文件不存在: ${imageFile.absolutePath}"))
        }

        return cloudEcgRepository.uploadChartImage(
            serverRecordId = serverRecordId,
            fileName = imageFile.name,
            contentBase64 = Base64.encodeToString(
                imageFile.readBytes(),
                Base64.NO_WRAP
            ),
            clientUpdatedAt = record.updatedAt
        )
    }

    /**
     * Used only when nothing is pending; all counts are zero and the batch id is empty.
     */
    private fun emptyAck(): BatchAckData {
        return BatchAckData(
            batchId = "",
            status = "EMPTY",
            totalCount = 0,
            acceptedCount = 0,
            duplicatedCount = 0,
            failedCount = 0,
            ackedClientRecordIds = emptyList(),
            errors = emptyList()
        )
    }

    companion object {
        /**
         * Tag passed to every AppLogger call in this class.
         */
        private const val TAG = "EcgUploadRepository"
    }
}
