/*
 * Removes the progress the ring keeps counting while a sport session is paused. After a pause,
 * steps, calories, distance and record time continue from where the pause began. apply freezes its
 * output at the last adjusted sample while paused. On resume it adds the growth between the pause
 * start and the first resumed sample to running offsets. Those offsets are subtracted from every
 * later sample. reset clears all state for a new session.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.data.ble.model.SportRealtimeData

internal class SportRealtimePauseFilter {
    /**
     * Last raw sample seen. It becomes the pause baseline, so growth between the last unpaused
     * sample and the first paused one is removed too.
     */
    private var previousRaw: SportRealtimeData? = null
    private var pauseStartedRaw: SportRealtimeData? = null
    private var lastAdjusted: SportRealtimeData? = null
    private var paused: Boolean = false

    private var stepOffset: Int = 0
    private var calorieOffset: Int = 0
    private var distanceOffset: Int = 0
    private var recordTimeOffset: Int = 0

    fun apply(sample: SportRealtimeData, paused: Boolean): SportRealtimeData {
        val previous = previousRaw
        if (paused) {
            if (!this.paused) {
                // Uses the previous raw sample when there is one; on the very first sample the
                // sample itself is the baseline.
                pauseStartedRaw = previous ?: sample
                this.paused = true
            }
            previousRaw = sample
            // Repeats the last output while paused; only if there is none yet is the current
            // sample adjusted and stored.
            return lastAdjusted ?: adjusted(sample).also { lastAdjusted = it }
        }

        if (this.paused) {
            // Progress made while paused is subtracted from all later samples.
            val start = pauseStartedRaw
            // Example: paused at 1000 steps and resumed at 1120, so stepOffset grows by 120 and a
            // later raw 1200 is reported as 1080.
            stepOffset += positiveDelta(start?.displaySteps, sample.displaySteps)
            calorieOffset += positiveDelta(start?.displayCalories, sample.displayCalories)
            distanceOffset += positiveDelta(start?.displayDistance, sample.displayDistance)
            recordTimeOffset += positiveDelta(start?.recordTime, sample.recordTime)
            this.paused = false
            pauseStartedRaw = null
        }
        previousRaw = sample
        return adjusted(sample).also { lastAdjusted = it }
    }

    fun reset() {
        previousRaw = null
        pauseStartedRaw = null
        lastAdjusted = null
        paused = false
        stepOffset = 0
        calorieOffset = 0
        distanceOffset = 0
        recordTimeOffset = 0
    }

    private fun adjusted(sample: SportRealtimeData): SportRealtimeData {
        // The total and sport-specific fields share offsets taken from the display fields, and
        // each result is floored at 0.
        return sample.copy(
            steps = sample.steps?.minus(stepOffset)?.coerceAtLeast(0),
            calories = sample.calories?.minus(calorieOffset)?.coerceAtLeast(0),
            distance = sample.distance?.minus(distanceOffset)?.coerceAtLeast(0),
            sportSteps = sample.sportSteps?.minus(stepOffset)?.coerceAtLeast(0),
            sportCalories = sample.sportCalories?.minus(calorieOffset)?.coerceAtLeast(0),
            sportDistance = sample.sportDistance?.minus(distanceOffset)?.coerceAtLeast(0),
            recordTime = sample.recordTime?.minus(recordTimeOffset)?.coerceAtLeast(0),
        )
    }

    private fun positiveDelta(start: Int?, end: Int?): Int {
        // A missing value on either side, or a counter that went down, adds nothing to the offset.
        if (start == null || end == null || end < start) return 0
        return end - start
    }
}
