/*
 * Read-only bundle of a session's duration, steps, calories, distance and heart-rate summary.
 */
package com.oblafen.ring.data.repository

internal data class SportStopSnapshot(
    val durationSeconds: Int,
    val steps: Int,
    val calories: Int,
    val distance: Int,
    val heartRate: SportHeartRateSummary,
)
