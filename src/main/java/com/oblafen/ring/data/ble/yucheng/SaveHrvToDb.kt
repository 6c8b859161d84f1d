package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleHrvRecord
import com.oblafen.ring.data.local.entity.HrvEntity
import java.util.UUID

/**
 * Invalid readings are dropped with a warning before anything is written. Any exception is logged
 * and swallowed, so the caller cannot tell whether the row was stored.
 */
internal suspend fun YcMeasurementController.saveHrvToDb(record: BleHrvRecord, userId: Long, deviceId: String, app: RingApp) {
    try {
        if (!HrvValueFilter.isValid(record.hrvValue)) {
            AppLogger.w("YcMeasurementController", "saveHrvToDb: skip invalid ${HrvValueFilter.invalidReason(record.hrvValue)}")
            return
        }
        val nowTs = System.currentTimeMillis()
        // The id is a fresh random UUID on every call, so saving the same reading twice never
        // reuses an id.
        app.healthRepository.upsertHrv(
            listOf(
                HrvEntity(
                    localId = UUID.randomUUID().toString(),
                    sdkRecordId = null,
                    userId = userId,
                    deviceId = deviceId,
                    timestamp = record.timestamp,
                    hrvValue = record.hrvValue,
                    cvrrValue = record.cvrrValue,
                    measureMode = record.measureMode,
                    source = record.source,
                    uploadStatus = 0,
                    createdAt = nowTs,
                    updatedAt = nowTs,
                ),
            ),
        )
        AppLogger.d("YcMeasurementController", "saveHrvToDb: saved hrv=${record.hrvValue}")
    } catch (e: Exception) {
        AppLogger.e("YcMeasurementController", "saveHrvToDb: failed", e)
    }
}
