/*
 * Persists one finished stress reading for a user and device through the health repository, after
 * checking the value again with PressureValueFilter. Invalid values and any exception from the
 * repository are logged and swallowed, so the coroutine that launched the save never sees a
 * failure.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.local.entity.PressureEntity
import java.util.UUID

internal suspend fun YcMeasurementController.savePressureToDb(record: BlePressureRecord, app: RingApp, userId: Long, deviceId: String) {
    try {
        // Validation is repeated here, so this function rejects an invalid value whichever path
        // produced the record; nothing is written in that case.
        if (!PressureValueFilter.isValid(record.pressureValue)) {
            AppLogger.w("YcMeasurementController", "savePressureToDb: skip invalid ${PressureValueFilter.invalidReason(record.pressureValue)}")
            return
        }
        // One clock read fills both createdAt and updatedAt, so a new row has equal audit times,
        // while timestamp keeps the measurement time from the record.
        val nowTs = System.currentTimeMillis()
        // Each call builds a fresh random localId, so saving the same record twice gives two
        // different ids; uploadStatus starts at 0 on every new row.
        app.healthRepository.upsertPressure(
            listOf(
                PressureEntity(
                    localId = UUID.randomUUID().toString(),
                    sdkRecordId = null,
                    userId = userId,
                    deviceId = deviceId,
                    timestamp = record.timestamp,
                    pressureValue = record.pressureValue,
                    loadIndex = record.loadIndex,
                    hrvValue = record.hrvValue,
                    bodyIndex = record.bodyIndex,
                    sympatheticIndex = record.sympatheticIndex,
                    sdnn = record.sdnn,
                    maximalOxygenIntake = record.maximalOxygenIntake,
                    measureMode = record.measureMode,
                    source = record.source,
                    uploadStatus = 0,
                    createdAt = nowTs,
                    updatedAt = nowTs,
                ),
            ),
        )
        AppLogger.i("YcMeasurementController", "savePressureToDb: saved pressure=${record.pressureValue}")
    } catch (e: Exception) {
        AppLogger.e("YcMeasurementController", "savePressureToDb: failed", e)
    }
}
