/*
 * Stores one temperature reading with a fresh random id and upload status 0. No range check
 * happens in this function; the controller wrapper checks TemperatureValueFilter before launching
 * it. A repository failure is logged and not rethrown.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleTemperatureRecord
import com.oblafen.ring.data.local.entity.TemperatureEntity
import java.util.UUID

internal suspend fun YcMeasurementController.saveTemperatureToDb(userId: Long, deviceId: String, record: BleTemperatureRecord, app: RingApp) {
    try {
        // The single time read fills both audit fields, separate from record.timestamp, which is
        // the measurement time.
        val nowTs = System.currentTimeMillis()
        app.healthRepository.upsertTemperature(
            listOf(
                TemperatureEntity(
                    localId = UUID.randomUUID().toString(),
                    sdkRecordId = null,
                    userId = userId,
                    deviceId = deviceId,
                    timestamp = record.timestamp,
                    temperature = record.temperature,
                    measureMode = record.measureMode,
                    source = record.source,
                    uploadStatus = 0,
                    createdAt = nowTs,
                    updatedAt = nowTs,
                ),
            ),
        )
        AppLogger.d("YcMeasurementController", "saveTemperatureToDb: saved temp=${record.temperature}")
    } catch (e: Exception) {
        // Because the upsert sits inside the try, a repository failure ends here as an error log.
        AppLogger.e("YcMeasurementController", "saveTemperatureToDb: failed", e)
    }
}
