/*
 * Persists one blood lipid reading from the ring as a single BloodLipidEntity through the health
 * repository. The reading is stored without filtering, and any exception from the repository
 * propagates to the caller.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.common.SpotMetricValuePolicy
import com.oblafen.ring.data.ble.model.BleBloodLipidRecord
import com.oblafen.ring.data.local.entity.BloodLipidEntity

internal suspend fun saveBloodLipidToDb(
    app: RingApp,
    userId: Long,
    deviceId: String,
    record: BleBloodLipidRecord
) {
    val now = System.currentTimeMillis()
    app.healthRepository.upsertBloodLipids(
        listOf(BloodLipidEntity(
            localId = LocalIdGenerator.buildHealthRecordId(
                userId = userId,
                deviceId = deviceId,
                type = "blood_lipid",
                timestamp = record.timestamp,
                measureMode = record.measureMode,
                source = record.source
            ),
            sdkRecordId = null,
            userId = userId,
            deviceId = deviceId,
            timestamp = record.timestamp,
            totalCholesterolMmol = record.totalCholesterolMmol,
            status = SpotMetricValuePolicy
                .bloodLipidStatus(record.totalCholesterolMmol)
                .name
                .lowercase(),
            measureMode = record.measureMode,
            source = record.source,
            uploadStatus = 0,
            createdAt = now,
            updatedAt = now
        ))
    )
}
