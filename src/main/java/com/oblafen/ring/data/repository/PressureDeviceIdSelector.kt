/*
 * Extracts a pressure record's deviceId, usable wherever a (PressureEntity) -> String function is
 * expected.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.PressureEntity

/** PressureEntity -> deviceId 提取器 */
internal object PressureDeviceIdSelector : (PressureEntity) -> String {
    override fun invoke(record: PressureEntity): String = record.deviceId
}
