/*
 * Saves uric acid readings after removing realtime/history and identity duplicates, merges each
 * with its stored row, and returns the count written.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.data.local.entity.UricAcidEntity

internal suspend fun HealthRepositoryImpl.upsertUricAcidsBlock(records: List<UricAcidEntity>): Int {
    if (records.isEmpty()) return 0
    val filtered = filterRealtimeHistoryDuplicates(
        records,
        "uric_acid",
        UricAcidUserIdSelector,
        UricAcidDeviceIdSelector,
        UricAcidDedupSampleMapper(this),
        UricAcidDedupQuery(this)
    )
    if (filtered.isEmpty()) return 0
    // Keeps only the first record for each user, device and timestamp.
    val deduped = filtered.distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }
    val toSave = deduped.map { record ->
        val existing = db.uricAcidDao().findByIdentity(record.userId, record.deviceId, record.timestamp)
        if (existing == null) {
            record
        } else {
            record.copy(
                localId = existing.localId,
                uploadStatus = if (existing.uricAcidUmol == record.uricAcidUmol) {
                    existing.uploadStatus
                } else {
                    0
                },
                createdAt = existing.createdAt
            )
        }
    }
    db.uricAcidDao().upsertAll(toSave)
    return toSave.size
}
