/*
 * Returns a heart rate record's deviceId, for use as a function value.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HeartRateEntity

private object HeartRateDeviceIdSelector : (HeartRateEntity) -> String {
    override fun invoke(it: HeartRateEntity): String = it.deviceId
}
