/*
 * Supplies a function value that reads the device id from a blood lipid entity.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodLipidEntity

internal object BloodLipidDeviceIdSelector : (BloodLipidEntity) -> String {
    override fun invoke(entity: BloodLipidEntity): String = entity.deviceId
}
