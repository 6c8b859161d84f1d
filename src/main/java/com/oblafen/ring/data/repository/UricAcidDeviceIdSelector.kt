/*
 * Gives the dedup step the device id of each uric acid record.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.UricAcidEntity

internal object UricAcidDeviceIdSelector : (UricAcidEntity) -> String {
    override fun invoke(record: UricAcidEntity): String = record.deviceId
}
