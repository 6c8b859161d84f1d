/*
 * Removes history records that repeat realtime readings. Each single-mode history record is paired
 * with the nearest unused single-mode realtime sample that shares its value key within ten
 * seconds, then dropped and reported through the callback. Pairing runs greedily in record order,
 * and each realtime sample is used once.
 */
package com.oblafen.ring.data.repository

internal object RealtimeHistoryDeduplicator {
    const val SINGLE_MEASURE_MODE = 0
    const val MATCH_WINDOW_MILLIS = 10_000L
    const val REALTIME_SOURCE = "device_real_time"
    const val HISTORY_SOURCE = "device_history"

    fun <T> filterHistoryDuplicates(
        records: List<T>,
        realtimeSamples: List<RealtimeHistoryDedupSample>,
        sampleOf: (T) -> RealtimeHistoryDedupSample,
        onDuplicate: (
            incoming: RealtimeHistoryDedupSample,
            realtime: RealtimeHistoryDedupSample,
        ) -> Unit = { _, _ -> },
    ): List<T> {
        // Each realtime sample can absorb at most one history record.
        val availableRealtimeSamples = realtimeSamples.toMutableList()
        return records.filter { record ->
            val incoming = sampleOf(record)
            val matched = nearestRealtimeMatch(
                history = incoming,
                realtimeSamples = availableRealtimeSamples,
            )
            if (matched == null) {
                true
            } else {
                // Removing the match stops it absorbing another record. With history at 1000 and
                // 1500 and realtime at 1200, only the record at 1500 is kept.
                availableRealtimeSamples.remove(matched)
                onDuplicate(incoming, matched)
                false
            }
        }
    }

    private fun nearestRealtimeMatch(
        history: RealtimeHistoryDedupSample,
        realtimeSamples: List<RealtimeHistoryDedupSample>,
    ): RealtimeHistoryDedupSample? {
        // Records of other modes or sources are always kept.
        if (history.measureMode != SINGLE_MEASURE_MODE || history.source != HISTORY_SOURCE) return null
        // The window is inclusive and the smallest gap wins. On a tie, the earliest sample in list
        // order is chosen.
        return realtimeSamples
            .asSequence()
            .filter { realtime ->
                realtime.measureMode == SINGLE_MEASURE_MODE &&
                    realtime.source == REALTIME_SOURCE &&
                    realtime.valueKey == history.valueKey &&
                    absoluteDelta(realtime.timestamp, history.timestamp) <= MATCH_WINDOW_MILLIS
            }
            .minByOrNull { realtime -> absoluteDelta(realtime.timestamp, history.timestamp) }
    }

    private fun absoluteDelta(left: Long, right: Long): Long =
        if (left >= right) left - right else right - left
}
