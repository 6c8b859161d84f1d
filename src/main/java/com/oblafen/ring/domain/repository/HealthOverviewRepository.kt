/*
 * Declares per-day streams for one user and device: an activity overview, a sleep summary and a
 * sleep detail, each nullable.
 */
package com.oblafen.ring.domain.repository

import com.oblafen.ring.domain.date.DateKey

import kotlinx.coroutines.flow.Flow

interface HealthOverviewRepository {
    fun observeActivityOverview(userId: Long, deviceId: String, dateKey: DateKey): Flow<ActivityOverview?>

    fun observeSleepDaySummary(userId: Long, deviceId: String, sleepDate: DateKey): Flow<SleepDaySummary?>

    fun observeSleepDayDetail(userId: Long, deviceId: String, sleepDate: DateKey): Flow<SleepDayDetail?>
}
