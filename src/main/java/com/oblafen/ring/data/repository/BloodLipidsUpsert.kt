/*
 * Stores blood-lipid records. It drops entries that repeat realtime data already held and keeps
 * one entry per user, device and timestamp. Each entry is merged with any stored row of that
 * identity, then all are written in one upsert, and the count written is returned.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.BloodLipidEntity

internal suspend fun upsertBloodLipidsRecords(
    repository: HealthRepositoryImpl,
    records: List<BloodLipidEntity>
): Int {
    if (records.isEmpty()) return 0
    val deduplicated = repository.filterRealtimeHistoryDuplicates(
        records = records,
        metric = "blood_lipid",
        userIdOf = BloodLipidUserIdSelector,
        deviceIdOf = BloodLipidDeviceIdSelector,
        sampleOf = BloodLipidDedupMapper(repository),
        fetchRealtime = repository::findRealtimeBloodLipids
    )
    // Nothing survived the realtime filter, so no identity lookups or writes happen.
    if (deduplicated.isEmpty()) return 0
    // distinctBy keeps the first record for each user, device and timestamp triple, so later
    // repeats within the same batch are dropped.
    val orderedByTimestamp = deduplicated
        .distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }
    // Keep the stored row's identity; reset the upload status only when the cholesterol value changed.
    val mergedRows = orderedByTimestamp.map { incoming ->
        val existing = repository.db.bloodLipidDao().findByIdentity(incoming.userId, incoming.deviceId, incoming.timestamp)
        if (existing != null) {
            val valuesChanged = existing.totalCholesterolMmol != incoming.totalCholesterolMmol
            incoming.copy(
                localId = existing.localId,
                uploadStatus = if (valuesChanged) 0 else existing.uploadStatus,
                createdAt = existing.createdAt
            )
        } else {
            incoming
        }
    }
    repository.db.bloodLipidDao().upsertAll(mergedRows)
    return mergedRows.size
}
