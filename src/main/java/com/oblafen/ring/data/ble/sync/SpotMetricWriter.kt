/*
 * Hands spot-metric records of any BleSpotMetricRecord subtype to a caller-supplied suspending
 * writer with the given data type.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleSpotMetricRecord
import com.oblafen.ring.data.ble.model.SyncDataType

// Spot-metric batch persistence through the per-type writer.

internal suspend fun writeSpotMetricsToDb(
    writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
    dataType: SyncDataType,
    items: List<out BleSpotMetricRecord>,
) {
    // The covariant list is forwarded unchanged, including when it is empty.
    writeEachTypeToDb(dataType, items)
}
