/*
 * For each record, asks the DAO to delete duplicates at its user, device and timestamp while
 * keeping its localId, and only after every delete upserts the whole list in one call.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.HrvEntity

private class HrvUpsertTransaction(
    private val distinctRecords: List<HrvEntity>,
    private val impl: HealthRepositoryImpl,
) {
    suspend operator fun invoke() {
        distinctRecords.forEach { record ->
            impl.db.hrvDao().deleteDuplicatesForTimestamp(
                userId = record.userId,
                deviceId = record.deviceId,
                timestamp = record.timestamp,
                keepLocalId = record.localId,
            )
        }
        impl.db.hrvDao().upsertAll(distinctRecords)
    }
}
