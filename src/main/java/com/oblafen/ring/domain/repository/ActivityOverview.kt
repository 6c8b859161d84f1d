/*
 * Carries a day key with steps, distance in meters, kilocalories and a nullable update time.
 */
package com.oblafen.ring.domain.repository

import com.oblafen.ring.domain.date.DateKey

data class ActivityOverview(
    val dateKey: DateKey,
    val steps: Int,
    val distanceMeters: Int,
    val caloriesKcal: Int,
    val updatedAt: Long?
)
