/*
 * Selects the device id of a blood-oxygen record as a function object.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodOxygenEntity

internal object BloodOxygenDeviceIdKey : (BloodOxygenEntity) -> String {
    override fun invoke(record: BloodOxygenEntity): String = record.deviceId
}
