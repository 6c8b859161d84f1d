/*
 * Writes a batch of temperature records after three filters: readings failing the Celsius check
 * are logged and dropped, filterRealtimeHistoryDuplicates removes matches against stored realtime
 * singles, and distinctBy keeps one record per user, device and timestamp. Survivors get local
 * ids, are upserted in one Room transaction, and only then feed sync tasks and the daily summary.
 */
package com.oblafen.ring.data.repository

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.core.common.TemperatureValueFilter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.TemperatureEntity

internal class TemperatureUpsertTask(
    private val records: List<TemperatureEntity>,
    private val impl: HealthRepositoryImpl,
) {

    /**
     * Returns the count actually written, or 0 as soon as any stage leaves nothing, skipping the
     * database entirely.
     */
    suspend operator fun invoke(): Int {
        if (records.isEmpty()) return 0
        val validCelsiusRecords = records.filter { record ->
            val valid = TemperatureValueFilter.isValidCelsius(record.temperature)
            if (!valid) {
                AppLogger.w(
                    "HealthRepositoryImpl",
                    "upsertTemperature: invalid ${TemperatureValueFilter.invalidReason(record.temperature)}, skip localId=${record.localId}",
                )
            }
            valid
        }
        if (validCelsiusRecords.isEmpty()) return 0

        val deduplicated = impl.filterRealtimeHistoryDuplicates(
            validCelsiusRecords,
            "temperature",
            TemperatureUserIdSelector,
            TemperatureDeviceIdSelector,
            TemperatureDedupSampleMapper(impl),
            TemperatureDedupQuery(impl),
        )
        if (deduplicated.isEmpty()) return 0

        // Ids are built before the distinctBy below, so a second reading with the same user,
        // device and timestamp is dropped even if its mode or source differs.
        val withIds = deduplicated.map { record ->
            record.copy(
                localId = LocalIdGenerator.buildHealthRecordId(
                    record.userId,
                    record.deviceId,
                    "temperature",
                    record.timestamp,
                    record.measureMode,
                    record.source,
                ),
            )
        }
        // Keep only the first record per user, device and timestamp.
        val deduped = withIds.distinctBy { Triple(it.userId, it.deviceId, it.timestamp) }
        impl.db.withTransaction { impl.upsertTemperatureRecords(deduped) }
        impl.createSyncTasks(deduped.map { it.localId }, "temperature")
        impl.updateTemperatureDailySummary(deduped)
        return deduped.size
    }
}
