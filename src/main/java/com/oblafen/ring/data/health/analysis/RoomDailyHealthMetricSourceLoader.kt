/*
 * Builds the input bundle for one day's health analysis from the local Room database, while moving
 * cross-day sleep records onto the requested sleep date. It first resolves the device's effective
 * capabilities. Inside one transaction it then finds sessions ending within the sleep-day window
 * and rewrites the sleep date on those sessions and their stages. If no sleep summary exists for
 * that date, it creates and stores one. The remaining summaries and raw records are read
 * afterwards, keyed by the report date or the report-day range.
 */
package com.oblafen.ring.data.health.analysis

import androidx.room.withTransaction
import com.oblafen.ring.core.common.LocalIdGenerator
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.ble.model.RingCapabilityPolicy
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.SleepDailySummaryEntity

internal class RoomDailyHealthMetricSourceLoader(
    private val db: AppDatabase,
) : DailyHealthMetricSourceLoader {
    /**
     * Writes to the database when cross-day sessions carry another sleep date or no summary
     * exists, so it is not a read-only load.
     */
    override suspend fun load(
        request: DailyHealthMetricSourceLoadRequest,
    ): DailyHealthMetricSourceData {
        // Rows whose functionKey is not recognised are dropped. If several rows map to the same
        // function, toMap keeps the last one.
        val capabilityByFunction = db.deviceCapabilityDao()
            .getByDevice(request.deviceId)
            .mapNotNull { entity ->
                CapabilityFunction.fromKey(entity.functionKey)?.let { function ->
                    function to CapabilityState.fromValue(entity.state)
                }
            }
            .toMap()
        val effectiveCapabilities = RingCapabilityPolicy.effectiveCapabilities(
            deviceId = request.deviceId,
            detected = capabilityByFunction,
        )
        // Grouping these reads and writes keeps the reassignment atomic, so sessions, stages and
        // the created summary are committed together or not at all.
        val (sessions, sleepDaily) = db.withTransaction {
            val initialSessions = db.sleepSessionDao().getByDateRange(
                request.userId,
                request.deviceId,
                request.sleepDate,
                request.sleepDate,
            )
            val initialDaily = db.sleepDailySummaryDao().getSummary(
                request.userId,
                request.deviceId,
                request.sleepDate,
            )
            // Sessions are matched by end time within the sleep-day window, so a night that
            // started before that window still counts for this date.
            val crossDaySessions = db.sleepSessionDao().getByEndTimeRange(
                request.userId,
                request.deviceId,
                request.sleepDayStart,
                request.sleepDayEnd,
            )
            // No session ends in the window, so nothing is written and the plain date-keyed
            // results are returned.
            if (crossDaySessions.isEmpty()) {
                return@withTransaction initialSessions to initialDaily
            }

            val now = System.currentTimeMillis()
            // Holds every matched session, including ones already dated correctly, because their
            // stages may still carry another date.
            val assignedSessionIds = crossDaySessions.map { it.localId }
            // For example, sessions A (already on the requested date) and B (on the previous date)
            // give assigned ids {A, B} and reassignment ids {B}.
            val sessionIdsNeedingReassignment = crossDaySessions
                .filter { it.sleepDate != request.sleepDate }
                .map { it.localId }
                .toSet()
            if (sessionIdsNeedingReassignment.isNotEmpty()) {
                db.sleepSessionDao().updateSleepDate(
                    userId = request.userId,
                    deviceId = request.deviceId,
                    localIds = sessionIdsNeedingReassignment.toList(),
                    sleepDate = request.sleepDate,
                    updatedAt = now,
                )
            }

            val stages = db.sleepStageDao().getBySessions(
                request.userId,
                request.deviceId,
                assignedSessionIds,
            )
            // Stages are checked separately from their sessions, so a session that needs no update
            // can still have its stages moved.
            val stageSessionIdsNeedingReassignment = stages
                .filter { it.sleepDate != request.sleepDate }
                .map { it.sessionLocalId }
                .distinct()
            if (stageSessionIdsNeedingReassignment.isNotEmpty()) {
                db.sleepStageDao().updateSleepDateBySessions(
                    userId = request.userId,
                    deviceId = request.deviceId,
                    sessionLocalIds = stageSessionIdsNeedingReassignment,
                    sleepDate = request.sleepDate,
                )
            }

            // This mirrors the database update in memory so the returned sessions match the stored
            // rows without a second query. The result is built from the end-time matches, not from
            // initialSessions.
            val reassignedSessions = crossDaySessions.map { session ->
                if (session.localId in sessionIdsNeedingReassignment) {
                    session.copy(sleepDate = request.sleepDate, updatedAt = now)
                } else {
                    session
                }
            }
            // An existing summary is returned unchanged. Only when none exists is one built from
            // the reassigned sessions and upserted. minOf and maxOf cannot fail here because the
            // list is non-empty. For example, sessions of 300 and 120 total minutes give
            // totalMinutes 420 and sessionCount 2.
            val reassignedDaily = initialDaily ?: SleepDailySummaryEntity(
                localId = LocalIdGenerator.buildDailySummaryId(
                    request.userId,
                    request.deviceId,
                    request.sleepDate,
                    "sleep",
                ),
                userId = request.userId,
                deviceId = request.deviceId,
                dateKey = request.sleepDate,
                totalMinutes = reassignedSessions.sumOf { it.totalMinutes },
                deepMinutes = reassignedSessions.sumOf { it.deepMinutes },
                lightMinutes = reassignedSessions.sumOf { it.lightMinutes },
                remMinutes = reassignedSessions.sumOf { it.remMinutes },
                awakeMinutes = reassignedSessions.sumOf { it.awakeMinutes },
                sessionCount = reassignedSessions.size,
                uploadStatus = 0,
                createdAt = reassignedSessions.minOf { it.createdAt },
                updatedAt = reassignedSessions.maxOf { it.updatedAt },
            ).also { db.sleepDailySummaryDao().upsert(it) }
            reassignedSessions to reassignedDaily
        }

        // Everything below is read outside the transaction, after the sleep-date updates above
        // have finished.
        return DailyHealthMetricSourceData(
            profile = db.userProfileDao().findCurrent(),
            capabilities = DailyHealthAnalysisCapabilities(
                sleep = effectiveCapabilities[CapabilityFunction.SLEEP] ?: CapabilityState.UNKNOWN,
                activity = effectiveCapabilities[CapabilityFunction.STEPS] ?: CapabilityState.UNKNOWN,
                heartRate = effectiveCapabilities[CapabilityFunction.HEART_RATE] ?: CapabilityState.UNKNOWN,
                bloodOxygen = effectiveCapabilities[CapabilityFunction.BLOOD_OXYGEN] ?: CapabilityState.UNKNOWN,
                temperature = effectiveCapabilities[CapabilityFunction.TEMPERATURE] ?: CapabilityState.UNKNOWN,
            ),
            reportDayOverlappingSleepSessions = db.sleepSessionDao().getOverlapping(
                request.userId,
                request.deviceId,
                request.dayStart,
                request.dayEnd,
            ),
            sportSessions = db.sportSessionDao().getOverlapping(
                request.userId,
                request.deviceId,
                request.sportFrom,
                request.sportTo,
            ),
            sleepSummary = sleepDaily,
            scoredSleepSessions = sessions,
            sleepStages = if (sessions.isEmpty()) {
                // With no scored sessions, the stage query is skipped.
                emptyList()
            } else {
                // Stages are read again after the transaction, so they carry the updated sleep
                // date.
                db.sleepStageDao().getBySessions(
                    request.userId,
                    request.deviceId,
                    sessions.map { it.localId },
                )
            },
            activitySummary = db.activityDailySummaryDao().getSummary(
                request.userId,
                request.deviceId,
                request.reportDate,
            ),
            heartRateSummary = db.heartRateDailySummaryDao().getSummary(
                request.userId,
                request.deviceId,
                request.reportDate,
            ),
            heartRateRecords = db.heartRateDao().getRange(
                request.userId,
                request.deviceId,
                request.dayStart,
                request.dayEnd,
            ),
            bloodOxygenSummary = db.bloodOxygenDailySummaryDao().getSummary(
                request.userId,
                request.deviceId,
                request.reportDate,
            ),
            bloodOxygenRecords = db.bloodOxygenDao().getRange(
                request.userId,
                request.deviceId,
                request.dayStart,
                request.dayEnd,
            ),
            temperatureSummary = db.temperatureDailySummaryDao().getSummary(
                request.userId,
                request.deviceId,
                request.reportDate,
            ),
            temperatureRecords = db.temperatureDao().getRange(
                request.userId,
                request.deviceId,
                request.dayStart,
                request.dayEnd,
            ),
        )
    }
}
