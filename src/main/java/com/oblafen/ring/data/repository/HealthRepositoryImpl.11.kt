package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.BloodLipidEntity
import com.oblafen.ring.data.local.entity.UricAcidEntity
import com.oblafen.ring.domain.repository.HealthRepository
import com.oblafen.ring.domain.repository.HeartRateSummary
import java.util.Calendar
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class HealthRepositoryImpl(
    private val db: AppDatabase,
    private val dispatcherProvider: DispatcherProvider
) : HealthRepository {

    private suspend fun <T> filterRealtimeHistoryDuplicates(
        records: List<T>,
        metric: String,
        userIdOf: (T) -> Long,
        deviceIdOf: (T) -> String,
        sampleOf: (T) -> RealtimeHistoryDedupSample,
        fetchRealtime: suspend (Long, String, Long, Long) -> List<T>
    ): List<T> {
        // A LinkedHashMap keeps (userId, deviceId) groups in first-seen order, so the result lists
        // each group's records together in that order, not interleaved as the input was.
        val grouped = LinkedHashMap<Pair<Long, String>, MutableList<T>>()
        records.forEach { record ->
            grouped.getOrPut(userIdOf(record) to deviceIdOf(record)) { mutableListOf() }.add(record)
        }
        val result = mutableListOf<T>()
        grouped.values.forEach { groupRecords ->
            val historySamples = groupRecords.map(sampleOf).filter {
                // Only mode-0 samples from "device_history" set the lookup window. A group with
                // none of them skips the realtime query and is kept whole.
                it.measureMode == 0 && it.source == "device_history"
            }
            val minTimestamp = historySamples.minOfOrNull { it.timestamp }
            val candidates = if (minTimestamp != null) {
                val maxTimestamp = historySamples.maxOf { it.timestamp }
                // Look up realtime records 10 s around the history range, clamped to the Long bounds
                val start = (minTimestamp - 10_000L).coerceAtLeast(0L)
                // Guards the overflow of maxTimestamp + 10_001. Near Long.MAX_VALUE the end is
                // pinned at the maximum, otherwise it wraps to a negative bound.
                val end = if (maxTimestamp > Long.MAX_VALUE - 10_001L) {
                    Long.MAX_VALUE
                } else {
                    // The end is one past maxTimestamp + 10 s. For history at 50_000..80_000 the
                    // window is start 40_000, end 90_001.
                    maxTimestamp + 10_000L + 1L
                }
                // Every record in the group shares the key, so the first one's ids stand for all.
                val first = groupRecords.first()
                // A failed lookup is logged and yields null, and the group is then kept unfiltered
                // rather than dropping any history.
                val sameValueRealtime = runCatching {
                    fetchRealtime(userIdOf(first), deviceIdOf(first), start, end)
                }.onFailure { throwable ->
                    AppLogger.w(
                        "MeasurementDedup",
                        "metric=$metric realtime lookup failed, keep history: ${throwable.message}"
                    )
                }.getOrNull()
                // A null lookup result falls through the elvis to the unfiltered group.
                sameValueRealtime?.map(sampleOf)
                    ?.let { realtimeSamples ->
                        RealtimeHistoryDeduplicator.filterHistoryDuplicates(
                            groupRecords,
                            realtimeSamples,
                            sampleOf
                        ) { historySample, realtimeSample ->
                            AppLogger.d(
                                "MeasurementDedup",
                                "metric=$metric dropped history matching realtime " +
                                    "ts=${realtimeSample.timestamp} " +
                                    "delta=${absoluteDelta(historySample.timestamp, realtimeSample.timestamp)}"
                            )
                        }
                    }
                    ?: groupRecords
            } else {
                groupRecords
            }
            result += candidates
        }
        return result
    }

    private fun dedupSample(
        timestamp: Long,
        measureMode: Int,
        source: String,
        valueKey: List<Long>
    ): RealtimeHistoryDedupSample {
        return RealtimeHistoryDedupSample(
            timestamp = timestamp,
            measureMode = measureMode,
            source = source,
            valueKey = valueKey
        )
    }

    /**
     * Scales and rounds to a Long so readings compare exactly despite Float noise. With scale 100,
     * 5.23f becomes 523.
     */
    private fun quantizedValue(value: Float, scale: Int): Long {
        return (value.toDouble() * scale).roundToLong()
    }

    private fun absoluteDelta(left: Long, right: Long): Long {
        return if (left >= right) left - right else right - left
    }

    /**
     * Runs on the io dispatcher because it reads the daily summary table.
     */
    override suspend fun getTodayHeartRateSummaryFromDb(userId: Long, deviceId: String): HeartRateSummary? = withContext(dispatcherProvider.io) {
        // Today's midnight in the device's default time zone picks the date key, so the summary
        // day follows local time.
        val todayCalendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val dateKey = formatDateKey(todayCalendar.timeInMillis)

        val todayEntity = db.heartRateDailySummaryDao().getSummary(userId, deviceId, dateKey)

        if (todayEntity != null) {
            AppLogger.d("HeartRateSummary", "from DB daily summary date=$dateKey: latest=${todayEntity.latestBpm}, max=${todayEntity.maxBpm}, awakeAvg=${todayEntity.awakeAvgBpm}, resting=${todayEntity.restingBpm}, count=${todayEntity.count}")
            // Non-positive bpm values are treated as absent and become null fields.
            HeartRateSummary(
                latest = todayEntity.latestBpm.takeIf { it > 0 },
                max = todayEntity.maxBpm.takeIf { it > 0 },
                avg = todayEntity.awakeAvgBpm.takeIf { it > 0 },
                resting = todayEntity.restingBpm.takeIf { it > 0 }
            )
        } else {
            // 当日没有日汇总数据时返回 null
            AppLogger.d("HeartRateSummary", "no daily summary found for date=$dateKey, fallback to null")
            // Returns null when today has no daily summary row, with no fallback to raw samples.
            null
        }
    }

    /**
     * Incoming rows are first stripped of history entries that repeat a realtime reading. Each
     * remaining row is then matched to any stored row by userId and timestamp and keeps that row's
     * localId when updated.
     */
    override suspend fun upsertBloodLipids(records: List<com.oblafen.ring.data.local.entity.BloodLipidEntity>): Int = withContext(dispatcherProvider.io) {
        upsertLocalRecords(
            records = records,
            filterRealtimeDuplicates = { filteredRecords ->
                filterRealtimeHistoryDuplicates(
                    records = filteredRecords,
                    metric = "blood_lipid",
                    userIdOf = { it.userId },
                    deviceIdOf = { it.deviceId },
                    sampleOf = { entity ->
                        dedupSample(
                            timestamp = entity.timestamp,
                            measureMode = entity.measureMode,
                            source = entity.source,
                            valueKey = listOf(
                                entity.totalCholesterol?.let { quantizedValue(it, 100) } ?: -1L,
                                entity.triglyceride?.let { quantizedValue(it, 100) } ?: -1L,
                                entity.hdl?.let { quantizedValue(it, 100) } ?: -1L,
                                entity.ldl?.let { quantizedValue(it, 100) } ?: -1L,
                                entity.vldl?.let { quantizedValue(it, 100) } ?: -1L,
                                entity.aiPro?.let { quantizedValue(it, 100) } ?: -1L
                            )
                        )
                    },
                    fetchRealtime = { userId, deviceId, startTime, endTime ->
                        db.bloodLipidDao().getRealtimeRange(
                            userId = userId,
                            deviceId = deviceId,
                            startTime = startTime,
                            endTime = endTime
                        )
                    }
                )
            },
            conflictResolver = { existing, incoming -> resolveBloodLipidConflict(existing, incoming) },
            updatedAtProvider = { System.currentTimeMillis() },
            rowIdProvider = { it.localId },
            getByUserIdAndTimestamp = { userId, ts -> db.bloodLipidDao().getByUserIdAndTimestamp(userId, ts) },
            withRowId = { record, rowId -> record.copy(localId = rowId) },
            insertIgnore = { batch -> db.bloodLipidDao().insertAllIgnore(batch) },
            update = { record -> db.bloodLipidDao().update(record) }
        )
    }

    /**
     * Uses the same pipeline as blood lipids, with the single uric acid value as the dedup key.
     */
    override suspend fun upsertUricAcids(records: List<com.oblafen.ring.data.local.entity.UricAcidEntity>): Int = withContext(dispatcherProvider.io) {
        upsertLocalRecords(
            records = records,
            filterRealtimeDuplicates = { filteredRecords ->
                filterRealtimeHistoryDuplicates(
                    records = filteredRecords,
                    metric = "uric_acid",
                    userIdOf = { it.userId },
                    deviceIdOf = { it.deviceId },
                    sampleOf = { entity ->
                        dedupSample(
                            timestamp = entity.timestamp,
                            measureMode = entity.measureMode,
                            source = entity.source,
                            valueKey = listOf(entity.value?.let { quantizedValue(it, 100) } ?: -1L)
                        )
                    },
                    fetchRealtime = { userId, deviceId, startTime, endTime ->
                        db.uricAcidDao().getRealtimeRange(
                            userId = userId,
                            deviceId = deviceId,
                            startTime = startTime,
                            endTime = endTime
                        )
                    }
                )
            },
            conflictResolver = { existing, incoming -> resolveUricAcidConflict(existing, incoming) },
            updatedAtProvider = { System.currentTimeMillis() },
            rowIdProvider = { it.localId },
            getByUserIdAndTimestamp = { userId, ts -> db.uricAcidDao().getByUserIdAndTimestamp(userId, ts) },
            withRowId = { record, rowId -> record.copy(localId = rowId) },
            insertIgnore = { batch -> db.uricAcidDao().insertAllIgnore(batch) },
            update = { record -> db.uricAcidDao().update(record) }
        )
    }

    /**
     * flowOn runs the DAO query upstream on the io dispatcher, while collectors stay on their own
     * context.
     */
    override fun observeBloodLipids(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<BloodLipidEntity>> =
        db.bloodLipidDao().observeRange(userId, deviceId, startTime, endTime)
            .flowOn(dispatcherProvider.io)

    override fun observeUricAcids(userId: Long, deviceId: String, startTime: Long, endTime: Long): Flow<List<UricAcidEntity>> =
        db.uricAcidDao().observeRange(userId, deviceId, startTime, endTime)
            .flowOn(dispatcherProvider.io)
}
