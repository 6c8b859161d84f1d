package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.data.local.entity.TemperatureDailySummaryEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.TemperatureEntity
import com.oblafen.ring.domain.repository.HealthRepository
import javax.inject.Inject

// Rebuilds the daily HRV and temperature summaries for every user, device and day
// found in the records given.
class HealthRepositoryImpl @Inject constructor(
    private val db: AppDatabase
) : HealthRepository {

    private suspend fun updateHrvDailySummary(records: List<HrvEntity>) {
        val grouped = records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }

        // Only the group keys are used: each user, device and day is rebuilt once from every
        // stored record in that day's range, so the given records must already be saved.
        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (startTs, endTs) = getDayRange(dateKey)
            // Values rejected by HrvValueFilter are dropped before the statistics, so recordCount
            // counts only valid readings.
            val hrvList = db.hrvDao().getRange(userId, deviceId, startTs, endTs)
                .filter { HrvValueFilter.isValid(it.hrvValue) }

            // An empty list averages to NaN, so a day with no valid values stores 0.
            val avgVal = hrvList.map { it.hrvValue }.average().takeIf { !it.isNaN() } ?: 0.0
            val maxVal = hrvList.map { it.hrvValue }.maxOrNull() ?: 0
            val minVal = hrvList.map { it.hrvValue }.minOrNull() ?: 0
            val now = System.currentTimeMillis()

            // hrvAvg is truncated, not rounded: an average of 45.8 stores 45.
            val dailySummary = HrvDailySummaryEntity(
                id = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "hrv"),
                userId = userId,
                deviceId = deviceId,
                dateKey = dateKey,
                hrvAvg = avgVal.toInt(),
                hrvMax = maxVal,
                hrvMin = minVal,
                recordCount = hrvList.size,
                syncStatus = 0,
                updatedAt = now,
                createdAt = now
            )
            // The id comes from user, device, date key and type, so re-running replaces the same
            // summary row.
            db.hrvDailySummaryDao().upsert(dailySummary)
        }
    }

    private suspend fun updateTemperatureDailySummary(records: List<TemperatureEntity>) {
        val grouped = records.groupBy { Triple(it.userId, it.deviceId, formatDateKey(it.timestamp)) }

        grouped.forEach { (key, _) ->
            val (userId, deviceId, dateKey) = key
            val (startTs, endTs) = getDayRange(dateKey)

            // The aggregate queries return null when the range has no rows, which stores 0 with a
            // count of 0.
            val avgVal = db.temperatureDao().getAvgTemperature(userId, deviceId, startTs, endTs) ?: 0f
            val maxVal = db.temperatureDao().getMaxTemperature(userId, deviceId, startTs, endTs) ?: 0f
            val minVal = db.temperatureDao().getMinTemperature(userId, deviceId, startTs, endTs) ?: 0f
            val count = db.temperatureDao().countRange(userId, deviceId, startTs, endTs)
            val now = System.currentTimeMillis()

            val dailySummary = TemperatureDailySummaryEntity(
                id = LocalIdGenerator.buildDailySummaryId(userId, deviceId, dateKey, "temperature"),
                userId = userId,
                deviceId = deviceId,
                dateKey = dateKey,
                tempAvg = avgVal,
                tempMax = maxVal,
                tempMin = minVal,
                recordCount = count,
                syncStatus = 0,
                updatedAt = now,
                createdAt = now
            )
            db.temperatureDailySummaryDao().upsert(dailySummary)
        }
    }

}
