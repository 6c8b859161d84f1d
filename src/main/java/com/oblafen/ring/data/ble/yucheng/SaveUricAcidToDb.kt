/*
 * Saves one uric acid reading with a deterministic id and a status label that
 * SpotMetricValuePolicy derives from the value, stored as the enum constant name in lower case.
 * There is no try block and no validity check in this function, so any exception from the policy
 * or the repository reaches the coroutine that launched it; the controller builds these records
 * only after isValidUricAcid passed.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.common.SpotMetricValuePolicy
import com.oblafen.ring.data.ble.model.BleUricAcidRecord
import com.oblafen.ring.data.local.entity.UricAcidEntity

internal suspend fun YcMeasurementController.saveUricAcidToDb(
    app: RingApp,
    userId: Long,
    deviceId: String,
    record: BleUricAcidRecord,
) {
    // This single read supplies both createdAt and updatedAt.
    val nowTs = System.currentTimeMillis()
    // The id is derived from user, device, type, timestamp, mode and source, so re-saving one
    // reading reuses its id.
    app.healthRepository.upsertUricAcids(
        listOf(
            UricAcidEntity(
                localId = LocalIdGenerator.buildHealthRecordId(
                    userId = userId,
                    deviceId = deviceId,
                    type = "uric_acid",
                    timestamp = record.timestamp,
                    measureMode = record.measureMode,
                    source = record.source,
                ),
                sdkRecordId = null,
                userId = userId,
                deviceId = deviceId,
                timestamp = record.timestamp,
                uricAcidUmol = record.uricAcidUmol,
                status = SpotMetricValuePolicy.uricAcidStatus(record.uricAcidUmol).name.lowercase(),
                measureMode = record.measureMode,
                source = record.source,
                uploadStatus = 0,
                createdAt = nowTs,
                updatedAt = nowTs,
            ),
        ),
    )
}
