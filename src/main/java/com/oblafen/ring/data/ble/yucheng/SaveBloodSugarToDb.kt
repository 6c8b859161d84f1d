/*
 * Saves one blood sugar reading through the same calibration-then-validation sequence as the blood
 * pressure saver. Only the mmol/L value is checked and used to derive the status, while the mg/dL
 * value is copied through as given. A rejection logs a warning and returns, and any exception is
 * logged and swallowed.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.BloodSugarValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleBloodSugarRecord
import com.oblafen.ring.data.local.entity.BloodSugarEntity
import com.oblafen.ring.data.local.entity.BloodSugarStatus
import com.oblafen.ring.data.user.CalibrationGuard

import java.util.UUID

internal suspend fun saveBloodSugarToDb(
    app: RingApp,
    userId: Long,
    deviceId: String,
    record: BleBloodSugarRecord
) {
    try {
        val calibrationGuard = CalibrationGuard(app)
        if (!calibrationGuard.canMeasureBloodSugar(userId, deviceId)) {
            AppLogger.w("YcMeasurementController", "saveBloodSugarToDb skipped: calibration not synced")
            return
        }
        // Validation uses bloodSugarMmol alone, so the record is kept or dropped on that value
        // whatever bloodSugarMgDl holds.
        if (!BloodSugarValueFilter.isValidMmolL(record.bloodSugarMmol)) {
            AppLogger.w(
                "YcMeasurementController",
                "saveBloodSugarToDb: drop invalid " +
                    "${BloodSugarValueFilter.invalidReasonMmolL(record.bloodSugarMmol)}"
            )
            return
        }

        // The clock is read only after both checks pass, and createdAt and updatedAt share this
        // one timestamp.
        val now = System.currentTimeMillis()
        val entity = BloodSugarEntity(
            localId = UUID.randomUUID().toString(),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = record.timestamp,
            bloodSugarMgDl = record.bloodSugarMgDl,
            bloodSugarMmol = record.bloodSugarMmol,
            bloodSugarStatus = BloodSugarStatus.fromMmol(record.bloodSugarMmol),
            measureMode = record.measureMode,
            source = record.source,
            uploadStatus = 0,
            createdAt = now,
            updatedAt = now
        )
        app.healthRepository.upsertBloodSugar(listOf(entity))
        AppLogger.d("YcMeasurementController", "saveBloodSugarToDb: saved bloodSugar=${record.bloodSugarMmol} mmol/L")
    } catch (e: Exception) {
        AppLogger.e("YcMeasurementController", "saveBloodSugarToDb: failed", e)
    }
}
