/*
 * Writes one blood oxygen reading to local storage after checking spo2 with
 * BloodOxygenValueFilter. The localId is deterministic, so the repository's upsert gets the same
 * key when the same reading is saved again. Validation failures and exceptions are only logged,
 * and the caller receives no result either way.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.BloodOxygenValueFilter
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.local.entity.BloodOxygenEntity

internal suspend fun YcMeasurementController.saveSpo2ToDb(record: BleBloodOxygenRecord, userId: Long, deviceId: String, app: RingApp) {
    try {
        // The clock is read before validation, and the same value fills createdAt and updatedAt;
        // record.timestamp stays the time the reading was taken.
        val nowTs = System.currentTimeMillis()
        if (!BloodOxygenValueFilter.isValidSpo2(record.spo2)) {
            AppLogger.w(
                "YcMeasurementController",
                "saveSpo2ToDb: skip invalid ${BloodOxygenValueFilter.invalidReason(record.spo2)}",
            )
            // Returning inside the try skips the upsert, and the caller gets no signal beyond the
            // warning log.
            return
        }
        // The id is built from user, device, type, timestamp, mode and source. Saving the same
        // reading again therefore produces the same id instead of a new one.
        app.healthRepository.upsertBloodOxygen(
            listOf(
                BloodOxygenEntity(
                    localId = LocalIdGenerator.buildHealthRecordId(
                        userId = userId,
                        deviceId = deviceId,
                        type = "blood_oxygen",
                        timestamp = record.timestamp,
                        measureMode = record.measureMode,
                        source = record.source,
                    ),
                    sdkRecordId = null,
                    userId = userId,
                    deviceId = deviceId,
                    timestamp = record.timestamp,
                    spo2 = record.spo2,
                    measureMode = record.measureMode,
                    source = record.source,
                    uploadStatus = 0,
                    createdAt = nowTs,
                    updatedAt = nowTs,
                ),
            ),
        )
        AppLogger.d("YcMeasurementController", "saveSpo2ToDb: saved spo2=${record.spo2}")
    } catch (e: Exception) {
        // Any exception from building the id or from the upsert is logged with its stack trace and
        // is not rethrown.
        AppLogger.e("YcMeasurementController", "saveSpo2ToDb: failed", e)
    }
}
