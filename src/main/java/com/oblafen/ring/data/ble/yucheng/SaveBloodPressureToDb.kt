/*
 * Saves one blood pressure reading only after two checks pass. First, the user's calibration must
 * allow blood pressure measurement on this device. Second, systolic and diastolic must pass the
 * value filter. A failed check logs a warning and returns without writing, and any exception is
 * logged and swallowed, so callers never see a failure.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.BloodPressureValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.data.user.CalibrationGuard

import java.util.UUID

internal suspend fun saveBloodPressureToDb(
    app: RingApp,
    userId: Long,
    deviceId: String,
    record: BleBloodPressureRecord
) {
    try {
        val calibrationGuard = CalibrationGuard(app)
        // Calibration is checked first, so a reading from an uncalibrated device is skipped even
        // when its values would pass the filter.
        if (!calibrationGuard.canMeasureBloodPressure(userId, deviceId)) {
            AppLogger.w("YcMeasurementController", "saveBloodPressureToDb skipped: calibration not synced")
            return
        }
        val now = System.currentTimeMillis()
        if (!BloodPressureValueFilter.isValid(record.systolic, record.diastolic)) {
            // The warning includes the filter's reason for the rejected pair, not just the raw
            // values.
            AppLogger.w("YcMeasurementController", "saveBloodPressureToDb: skip invalid " +
                BloodPressureValueFilter.invalidReason(record.systolic, record.diastolic))
            return
        }
        val entity = BloodPressureEntity(
            localId = UUID.randomUUID().toString(),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = record.timestamp,
            systolic = record.systolic,
            diastolic = record.diastolic,
            heartRate = null,
            measureMode = record.measureMode,
            source = record.source,
            uploadStatus = 0,
            createdAt = now,
            updatedAt = now
        )
        app.healthRepository.upsertBloodPressure(listOf(entity))
        AppLogger.d("YcMeasurementController", "saveBloodPressureToDb: saved bp=${record.systolic}/${record.diastolic}")
    } catch (e: Exception) {
        AppLogger.e("YcMeasurementController", "saveBloodPressureToDb: failed", e)
    }
}
