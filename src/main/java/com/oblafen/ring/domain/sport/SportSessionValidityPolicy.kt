/*
 * Judges whether a session counts, normalizes a device-reported active time, and gives each
 * failure a short text; duration is checked before steps, and cycling types skip the step check.
 */
package com.oblafen.ring.domain.sport

object SportSessionValidityPolicy {
    const val MINIMUM_DURATION_SECONDS = 60
    const val MINIMUM_WALKING_RUNNING_STEPS = 50

    private const val MAX_SECONDS_IN_DAY = 86_400
    private val cyclingTypes = setOf(
        AppSportType.OUTDOOR_CYCLE,
        AppSportType.INDOOR_CYCLE
    )

    // Values beyond a day's worth of seconds are treated as milliseconds.
    fun activeDurationSeconds(
        recordTime: Int?,
        wallDurationSeconds: Int
    ): Int {
        // A null, zero or negative recordTime falls back to the wall-clock seconds.
        val candidate = recordTime
            ?.takeIf { it > 0 }
            ?: return wallDurationSeconds

        // Example: 90500 exceeds 86400 and becomes 90 after integer division; 3600 stays 3600.
        return if (candidate > MAX_SECONDS_IN_DAY) {
            candidate / 1000
        } else {
            candidate
        }
    }

    fun invalidReason(
        sportType: AppSportType,
        durationSeconds: Int,
        steps: Int
    ): SportSessionInvalidReason? =
        when {
            durationSeconds < MINIMUM_DURATION_SECONDS ->
                SportSessionInvalidReason.DURATION_BELOW_MINIMUM
            // A 120-second indoor walk with 40 steps lands here.
            sportType !in cyclingTypes && steps < MINIMUM_WALKING_RUNNING_STEPS ->
                SportSessionInvalidReason.STEPS_BELOW_MINIMUM
            else -> null
        }

    /**
     * The texts repeat 60 and 50 as literals, matching the two constants.
     */
    fun message(reason: SportSessionInvalidReason): String =
        when (reason) {
            SportSessionInvalidReason.DURATION_BELOW_MINIMUM -> "duration below 60 seconds"
            SportSessionInvalidReason.STEPS_BELOW_MINIMUM -> "steps below 50"
        }
}
