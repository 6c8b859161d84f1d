/*
 * Extracts a pressure record's userId, usable wherever a (PressureEntity) -> Long function is
 * expected.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.PressureEntity

/** PressureEntity -> userId 提取器 */
internal object PressureUserIdSelector : (PressureEntity) -> Long {
    override fun invoke(record: PressureEntity): Long = record.userId
}
