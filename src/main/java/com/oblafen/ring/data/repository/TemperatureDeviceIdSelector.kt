/*
 * Gives filterRealtimeHistoryDuplicates the device id of each temperature record.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.TemperatureEntity

internal object TemperatureDeviceIdSelector : (TemperatureEntity) -> String {
    override fun invoke(record: TemperatureEntity): String = record.deviceId
}
