/*
 * Writes a debug log line when a history sample is skipped next to a realtime sample, giving both
 * timestamps, their delta and the history value key.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.core.logging.AppLogger

internal fun HealthRepositoryImpl.logSkipHistory(metric: String, history: RealtimeHistoryDedupSample, realtime: RealtimeHistoryDedupSample) {
    AppLogger.d(
        "MeasurementDedup",
        "metric=$metric skip history timestamp=${history.timestamp} " +
            "realtimeTimestamp=${realtime.timestamp} " +
            "deltaMs=${absoluteDelta(history.timestamp, realtime.timestamp)} " +
            "valueKey=${history.valueKey}",
    )
}
