/*
 * Sport-type checks, plus a normalizer that returns record time in seconds.
 */
package com.oblafen.ring.ui.sport

internal fun SportType.supportsPace(): Boolean {
    return this == SportType.WALK || this == SportType.RUN || this == SportType.CYCLE
}

internal fun SportType.showsStepsInSport(): Boolean {
    return this == SportType.WALK || this == SportType.RUN
}

internal fun normalizeSportRecordTimeSeconds(recordTime: Int?, fallbackSeconds: Int): Int {
    val normalizedValue = recordTime?.takeIf { it > 0 }
        ?: return fallbackSeconds
    // Values above one day are taken as milliseconds, so 90_000 becomes 90. Null or non-positive
    // input returns the fallback.
    return if (normalizedValue > 86_400) {
        normalizedValue / 1_000
    } else {
        normalizedValue
    }
}
