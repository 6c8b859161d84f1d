/*
 * Sends one locally stored ECG record to the sync server: its summary fields through uploadRecord,
 * then its waveform JSON and chart image, both addressed by a server record id. Each call switches
 * to the IO dispatcher and returns a Result instead of throwing. A non-"0" server code becomes a
 * CloudEcgException carrying the server message, and any exception thrown during the call becomes
 * a failure as it stands.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.EcgRecordEntity
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.dto.EcgRecordDto
import com.oblafen.ring.data.remote.dto.UploadEcgImageReq
import com.oblafen.ring.data.remote.dto.UploadEcgJsonReq
import com.oblafen.ring.data.remote.dto.UploadEcgRecordData
import com.oblafen.ring.data.remote.dto.UploadEcgRecordReq
import kotlinx.coroutines.withContext

class CloudEcgRepository(
    private val dataApi: SyncServerDataApi,
    private val dispatcherProvider: DispatcherProvider
) {
    /**
     * Succeeds only when the server answers code "0" and includes a data body, so a caller can
     * rely on the returned data being present.
     */
    suspend fun uploadRecord(
        serverDeviceId: String,
        record: EcgRecordEntity
    ): Result<UploadEcgRecordData> = withContext(dispatcherProvider.io) {
        try {
            val response = dataApi.uploadEcgRecord(
                UploadEcgRecordReq(
                    serverDeviceId = serverDeviceId,
                    record = record.toDto()
                )
            )
            // Any code other than the string "0" counts as failure, including a numeric-looking
            // "00". It is logged as a warning before the failure is returned.
            if (response.code != "0") {
                AppLogger.w(TAG, "uploadRecord failed: code=${response.code}, msg=${response.message}")
                return@withContext Result.failure(CloudEcgException("上传 ECG 基本数据失败: ${response.message}"))
            }
            // Code "0" with a null data body is still a failure, because the caller expects upload
            // data back.
            val data = response.data ?: return@withContext Result.failure(
                CloudEcgException("上传 ECG 基本数据响应为空")
            )
            Result.success(data)
        } catch (exception: Exception) {
            AppLogger.e(TAG, "uploadRecord exception", exception)
            Result.failure(exception)
        }
    }

    suspend fun uploadWaveformJson(
        serverRecordId: String,
        fileName: String,
        contentJson: String,
        clientUpdatedAt: Long
    ): Result<Unit> = withContext(dispatcherProvider.io) {
        try {
            val response = dataApi.uploadEcgJson(
                serverRecordId = serverRecordId,
                req = UploadEcgJsonReq(
                    fileName = fileName,
                    contentJson = contentJson,
                    clientUpdatedAt = clientUpdatedAt
                )
            )
            // Unlike uploadRecord, a refused upload is not logged here, and any response data is
            // ignored because success carries only Unit.
            if (response.code == "0") {
                Result.success(Unit)
            } else {
                Result.failure(CloudEcgException("上传 ECG JSON 失败: ${response.message}"))
            }
        } catch (exception: Exception) {
            AppLogger.e(TAG, "uploadWaveformJson exception", exception)
            Result.failure(exception)
        }
    }

    suspend fun uploadChartImage(
        serverRecordId: String,
        fileName: String,
        contentBase64: String,
        clientUpdatedAt: Long
    ): Result<Unit> = withContext(dispatcherProvider.io) {
        try {
            val response = dataApi.uploadEcgImage(
                serverRecordId = serverRecordId,
                req = UploadEcgImageReq(
                    fileName = fileName,
                    contentBase64 = contentBase64,
                    clientUpdatedAt = clientUpdatedAt
                )
            )
            // Same rule as the JSON upload: only code "0" is success, and the failure message
            // comes from the server's message.
            if (response.code == "0") {
                Result.success(Unit)
            } else {
                Result.failure(CloudEcgException("上传 ECG 图片失败: ${response.message}"))
            }
        } catch (exception: Exception) {
            AppLogger.e(TAG, "uploadChartImage exception", exception)
            Result.failure(exception)
        }
    }

    /**
     * Numeric fields are widened to Long or Double as the DTO requires. For example,
     * durationSeconds 30 becomes 30L. Nullable fields keep null through the safe calls, and the
     * entity's createdAt and updatedAt are sent as clientCreatedAt and clientUpdatedAt.
     */
    private fun EcgRecordEntity.toDto() = EcgRecordDto(
        clientRecordId = clientRecordId,
        startedAt = startedAt,
        stoppedAt = stoppedAt,
        durationSeconds = durationSeconds.toLong(),
        heartRate = heartRate?.toLong(),
        systolic = systolic?.toLong(),
        diastolic = diastolic?.toLong(),
        hrv = hrv?.toLong(),
        aiHeartRate = aiHeartRate?.toLong(),
        aiHrv = aiHrv?.toLong(),
        diagnoseType = diagnoseType?.toLong(),
        isAfib = isAfib,
        diagnosisTitle = diagnosisTitle,
        diagnosisDetail = diagnosisDetail,
        heavyLoad = heavyLoad?.toDouble(),
        pressureIndex = pressureIndex?.toDouble(),
        hrvNorm = hrvNorm?.toDouble(),
        bodyIndex = bodyIndex?.toDouble(),
        sympatheticParasympathetic = sympatheticParasympathetic?.toDouble(),
        respiratoryRate = respiratoryRate?.toLong(),
        healthNormFlag = healthNormFlag?.toLong(),
        filteredSampleCount = filteredSampleCount.toLong(),
        displaySampleCount = displaySampleCount.toLong(),
        source = source,
        measureMode = measureMode.toLong(),
        clientCreatedAt = createdAt,
        clientUpdatedAt = updatedAt
    )

    private companion object {
        // Log tag shared by the warning and error calls above.
        const val TAG = "CloudEcgRepository"
    }
}
