/*
 * Generates fixed, repeatable sample data for one day up to a sampling cutoff: cumulative hourly
 * step buckets, one exercise session and heart-rate readings. Every generator first clamps the
 * cutoff into the day. heartRates calls sport and timestamps with the same window, so its readings
 * line up with the session that sport returns, and it adds that session's start, peak, end and
 * recovery points to the regular grid.
 */
package com.oblafen.ring.data.review

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin

object ReviewSamplePolicy {

    data class Activity(val start: Long, val end: Long, val steps: Int)
    data class HeartRate(val timestamp: Long, val bpm: Int)
    data class Sport(
        val start: Long,
        val end: Long,
        val durationSeconds: Int,
        val steps: Int,
    )

    fun activity(
        dayStart: Long,
        dayEnd: Long,
        samplingEnd: Long,
    ): List<Activity> {
        if (dayEnd <= dayStart) return emptyList()
        val sampleEnd = samplingEnd.coerceIn(dayStart, dayEnd)
        val elapsedMillis = sampleEnd - dayStart
        if (elapsedMillis <= 0L) return emptyList()

        val dailyTarget = 8320
        val dayMillis = dayEnd - dayStart
        // Share of the daily target for the elapsed part of the day, rounded to nearest.
        val budgetSoFar = max(1, ((dailyTarget * elapsedMillis + dayMillis / 2) / dayMillis).toInt())
        val hour = 60L * 60L * 1_000L
        // One bucket per started hour, at most 16.
        val intervals = min(16, max(1, ((elapsedMillis + hour - 1) / hour).toInt()))

        /**
         * Bucket edges split the elapsed time evenly, so after 16 started hours each bucket spans
         * more than an hour.
         */
        return List(intervals) { index ->
            val bucketStart = dayStart + elapsedMillis * index / intervals
            val bucketEnd = dayStart + elapsedMillis * (index + 1) / intervals
            // Each bucket's steps value is the running total up to its end, not the bucket's own
            // count. For a 24 h day sampled to 06:00, budget = (8320*6h + 12h)/24h = 2080 over six
            // buckets; the first holds 347 and the sixth 2080.
            val cumulativeBudget = ((budgetSoFar * (index + 1).toLong() + intervals / 2) / intervals).toInt()
            Activity(
                start = bucketStart,
                end = bucketEnd,
                steps = max(1, cumulativeBudget),
            )
        }
    }

    /**
     * Emits dayStart and then one value every intervalMinutes while still before the cutoff. It
     * then appends the cutoff itself unless the cutoff equals dayEnd. With 30-minute spacing and a
     * 07:10 cutoff, the list ends 06:30, 07:00, 07:10. A cutoff at dayStart yields only dayStart.
     */
    fun timestamps(
        dayStart: Long,
        dayEnd: Long,
        samplingEnd: Long,
        intervalMinutes: Int,
    ): List<Long> {
        if (dayEnd <= dayStart || intervalMinutes <= 0) return emptyList()

        val sampleEnd = samplingEnd.coerceIn(dayStart, dayEnd)
        val intervalMillis = intervalMinutes * 60L * 1_000L
        val result = mutableListOf<Long>()
        var timestamp = dayStart

        while (timestamp < sampleEnd) {
            result += timestamp
            timestamp += intervalMillis
        }
        if (sampleEnd < dayEnd && result.lastOrNull() != sampleEnd) {
            result += sampleEnd
        }
        return result
    }

    /**
     * On the final day (cutoff at dayEnd), a 42-minute session ends at 19:00 after dayStart, or at
     * dayEnd if that is sooner. Otherwise a 28-minute session ends up to 15 minutes before the
     * cutoff; the gap shrinks so that at least one minute of the day remains before the session
     * end. For example, a 10:00 cutoff gives 09:17 to 09:45 with 2760 steps.
     */
    fun sport(
        dayStart: Long,
        dayEnd: Long,
        samplingEnd: Long,
    ): Sport? {
        if (dayEnd <= dayStart) return null
        val sampleEnd = samplingEnd.coerceIn(dayStart, dayEnd)
        val finalDay = sampleEnd == dayEnd
        val durationMinutes = if (finalDay) 42 else 28
        val targetEnd = if (finalDay) {
            min(dayStart + 19 * 60L * 60L * 1_000L, dayEnd)
        } else {
            val availableMillis = sampleEnd - dayStart
            val offset = min(15L * 60L * 1_000L, max(0L, availableMillis - 60_000L))
            sampleEnd - offset
        }
        // Duration is clipped to the time since dayStart. Under one minute returns null. Steps
        // scale with the clipped length and never fall below 50.
        val durationMillis = min(durationMinutes * 60_000L, targetEnd - dayStart)
        if (durationMillis < 60_000L) return null
        val durationSeconds = (durationMillis / 1_000L).toInt()
        val fullSessionSteps = if (finalDay) 3420 else 2760
        return Sport(
            start = targetEnd - durationMillis,
            end = targetEnd,
            durationSeconds = durationSeconds,
            steps = max(50, fullSessionSteps * durationSeconds / (durationMinutes * 60)),
        )
    }

    fun heartRates(
        dayStart: Long,
        dayEnd: Long,
        samplingEnd: Long,
        intervalMinutes: Int = 30,
    ): List<HeartRate> {
        val sampleEnd = samplingEnd.coerceIn(dayStart, dayEnd)
        val activity = sport(dayStart, dayEnd, sampleEnd)
        val timestamps = timestamps(dayStart, dayEnd, sampleEnd, intervalMinutes)
            .toMutableSet()
        activity?.let { session ->
            timestamps += session.start
            timestamps += session.start +
                ((session.end - session.start) * 0.75).roundToLong()
            timestamps += session.end
            // The recovery reading 10 minutes after the session is kept only if it falls within
            // the cutoff.
            if (session.end + 10 * 60_000L <= sampleEnd) {
                timestamps += session.end + 10 * 60_000L
            }
            Unit
        }

        val finalDay = sampleEnd == dayEnd
        // Anchors mapping minute-of-day to resting bpm. Readings interpolate linearly between
        // neighbouring anchors; minute 600 lies between 540→73 and 660→77, which gives 75.
        val baseline = listOf(
            0 to 60,
            180 to 56,
            330 to 58,
            420 to 67,
            540 to 73,
            660 to 77,
            780 to 70,
            900 to 75,
            1_020 to 78,
            1_140 to 72,
            1_320 to 65,
            1_440 to 60,
        )
        val noise = listOf(0, -2, 1, 3, -1, 2, -1, 1, -3, 2, 0, -1, 2, -2, 1, 0)
        val sportEndBpm = if (finalDay) 109 else 105
        val sportPeakBpm = if (finalDay) 132 else 126
        val sportStartBpm = if (finalDay) 84 else 82

        return timestamps.sorted().mapIndexed { index, timestamp ->
            val minute = ((timestamp - dayStart) / 60_000L).toInt().coerceIn(0, 24 * 60)
            val baselineIndex = baseline.indexOfFirst { it.first >= minute }.coerceAtLeast(0)
            val baseBpm = if (baselineIndex == 0) {
                baseline.first().second
            } else {
                val previous = baseline[baselineIndex - 1]
                val next = baseline[baselineIndex]
                (previous.second + (next.second - previous.second).toDouble() *
                    (minute - previous.first) / (next.first - previous.first)).roundToInt()
            }
            // The noise offset follows the reading's position in the sorted list and repeats every
            // 16 readings, so the same inputs always give the same values.
            val wave = noise[index % noise.size]
            val bpm = when {
                // Readings inside the session get no noise. At 75% progress the sine reaches 1,
                // which gives the peak.
                activity != null && timestamp in activity.start..activity.end -> {
                    val progress = (timestamp - activity.start).toDouble() /
                        (activity.end - activity.start).coerceAtLeast(1L)
                    if (progress <= 0.75) {
                        // Rise from start to peak along a quarter sine wave.
                        ((sportPeakBpm - sportStartBpm) * sin(progress * (PI / 2) / 0.75)).roundToInt() + sportStartBpm
                    } else {
                        // Linear cool-down from peak to end value.
                        ((sportEndBpm - sportPeakBpm) * (progress - 0.75) / 0.25).roundToInt() + sportPeakBpm
                    }
                }
                // For example, 15 minutes after a non-final-day session with a baseline of 75
                // gives 105 + (75 − 105) × 0.5 = 90, plus noise.
                activity != null &&
                    timestamp > activity.end &&
                    timestamp - activity.end < 30 * 60_000L -> {
                    // Settle back to the baseline within 30 minutes after the session.
                    wave + (sportEndBpm + (baseBpm - sportEndBpm).toDouble() *
                        (timestamp - activity.end) / (30 * 60_000)).roundToInt()
                }
                else -> baseBpm + wave
            }
            HeartRate(timestamp = timestamp, bpm = bpm)
        }
    }
}
