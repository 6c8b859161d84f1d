/*
 * Saves one heart rate sample after checking its bpm with the value filter, with no calibration
 * check on this path. An invalid sample logs the filter's reason and returns without writing, and
 * any exception from building or saving the row is logged and swallowed.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.HeartRateValueFilter
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.local.entity.HeartRateEntity

/**
 * The incoming BLE record is the parameter named entity, and the database row built from it is
 * hrEntity.
 */
internal suspend fun saveHeartRateToDb(
    entity: BleHeartRateRecord,
    userId: Long,
    deviceId: String,
    app: RingApp
) {
    try {
        val now = System.currentTimeMillis()
        if (!HeartRateValueFilter.isValidBpm(entity.bpm)) {
            AppLogger.w("YcMeasurementController", "saveHeartRateToDb: skip invalid " +
                HeartRateValueFilter.invalidReason(entity.bpm))
            return
        }
        val hrEntity = HeartRateEntity(
            localId = LocalIdGenerator.buildHealthRecordId(
                userId = userId,
                deviceId = deviceId,
                type = "heart_rate",
                timestamp = entity.timestamp,
                measureMode = entity.measureMode,
                source = entity.source
            ),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = entity.timestamp,
            bpm = entity.bpm,
            measureMode = entity.measureMode,
            source = entity.source,
            uploadStatus = 0,
            createdAt = now,
            updatedAt = now
        )
        app.healthRepository.upsertHeartRates(listOf(hrEntity))
        AppLogger.d("YcMeasurementController", "saveHeartRateToDb: saved bpm=${entity.bpm}")
    } catch (e: Exception) {
        AppLogger.e("YcMeasurementController", "saveHeartRateToDb: failed", e)
    }
}
