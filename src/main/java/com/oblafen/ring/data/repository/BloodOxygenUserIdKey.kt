/*
 * Selects the user id of a blood-oxygen record as a function object.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodOxygenEntity

internal object BloodOxygenUserIdKey : (BloodOxygenEntity) -> Long {
    override fun invoke(record: BloodOxygenEntity): Long = record.userId
}
