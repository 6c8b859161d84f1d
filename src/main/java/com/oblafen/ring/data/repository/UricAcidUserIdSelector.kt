/*
 * Gives the dedup step the owning user id of each uric acid record.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.UricAcidEntity

internal object UricAcidUserIdSelector : (UricAcidEntity) -> Long {
    override fun invoke(record: UricAcidEntity): Long = record.userId
}
