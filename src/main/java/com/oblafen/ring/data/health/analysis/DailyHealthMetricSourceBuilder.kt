/*
 * Turns one user's stored health data for one calendar day into per-metric score sources, and
 * records a skip reason for each metric it cannot produce. build checks the user id, device id and
 * date, works out the day's boundaries in the configured zone, and passes them to the loader as
 * one request. It then checks that the loaded profile belongs to the user, runs each metric's
 * calculator through buildReport, and raises every source's update time to at least the profile's.
 * Sleep and sport sessions become time intervals that the heart-rate and temperature calculators
 * use. Every failure comes back as Result.Failure, except cancellation, which is rethrown.
 */
package com.oblafen.ring.data.health.analysis

import com.oblafen.ring.core.common.MacAddressNormalizer
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.SportSessionEntity
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.concurrent.CancellationException

/**
 * The internal constructor takes any loader. The public one builds a
 * RoomDailyHealthMetricSourceLoader over the database. zoneId sets where each day starts and ends.
 */
class DailyHealthMetricSourceBuilder internal constructor(
    private val loader: DailyHealthMetricSourceLoader,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
) {
    constructor(
        db: AppDatabase,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ) : this(
        loader = RoomDailyHealthMetricSourceLoader(db),
        zoneId = zoneId,
    )

    /**
     * Bad input yields a Failure result rather than an exception. A non-null capabilitiesOverride
     * replaces the capabilities loaded from storage.
     */
    suspend fun build(
        userId: Long,
        deviceId: String,
        reportDate: String,
        capabilitiesOverride: DailyHealthAnalysisCapabilities? = null,
    ): Result<DailyHealthMetricSourceBuildReport> {
        // Zero and negative ids are rejected before any loading happens.
        if (userId <= 0L) {
            return invalid("invalid AI source user")
        }
        val normalizedDeviceId = MacAddressNormalizer.normalize(deviceId)
            ?: return invalid("invalid AI source device")
        val date = parseDate(reportDate) ?: return invalid("invalid AI source report date")
        // Boundaries come from atStartOfDay in zoneId rather than from adding 86_400_000, so a day
        // that crosses a daylight-saving change spans 23 or 25 hours.
        val dayStart = date.atStartOfDay(zoneId).toInstant().toEpochMilli()
        val nextDayStart = date.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
        // The following date's string and the window from nextDayStart to dayAfterNextStart are
        // passed positionally, so the argument order must match the request's constructor.
        val dayAfterNextStart = date.plusDays(2).atStartOfDay(zoneId).toInstant().toEpochMilli()
        val request = DailyHealthMetricSourceLoadRequest(
            userId,
            normalizedDeviceId,
            reportDate,
            date.plusDays(1).format(DATE_FORMATTER),
            dayStart,
            nextDayStart,
            nextDayStart,
            dayAfterNextStart,
            // Raw measurements are loaded from 30 minutes before the report day starts.
            dayStart - 1_800_000L,
            nextDayStart,
        )

        return try {
            val data = loader.load(request)
            val profile = data.profile ?: return invalid("AI source profile missing")
            // A profile that belongs to another local user is treated as invalid and is never
            // scored.
            if (profile.localUserId != userId) {
                return invalid("AI source profile identity mismatch")
            }
            val report = buildReport(request, data, DailyHealthRuleProfile.from(profile), capabilitiesOverride ?: data.capabilities)
            // A profile change must mark every source as updated. For example, a source at 1000
            // with profile updatedAt 1500 and createdAt 1200 becomes 1500.
            val profileUpdatedAt = maxOf(profile.updatedAt, profile.createdAt)
            Result.Success(
                report.copy(
                    sources = report.sources.map { source ->
                        source.copy(sourceUpdatedAt = maxOf(source.sourceUpdatedAt, profileUpdatedAt))
                    },
                ),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Errors thrown by the loader or by any calculator end up here.
            Result.Failure(AppError.Unknown(error))
        }
    }

    private fun buildReport(
        request: DailyHealthMetricSourceLoadRequest,
        data: DailyHealthMetricSourceData,
        profile: DailyHealthRuleProfile,
        capabilities: DailyHealthAnalysisCapabilities,
    ): DailyHealthMetricSourceBuildReport {
        val sources = mutableListOf<DailyHealthMetricSource>()
        // An insertion-ordered map keeps the skip reasons in the order the metrics are added
        // below.
        val skipped = linkedMapOf<String, String>()
        // Sessions whose end is not after their start are dropped, so no interval is empty or
        // inverted.
        val sleepIntervals = data.reportDayOverlappingSleepSessions
            .filter { it.endTime > it.startTime }
            .map { DailyHealthTimeInterval(it.startTime, it.endTime) }
        val sportIntervals = sportIntervals(data.sportSessions, includeRecovery = false)
        val sportRecoveryIntervals = sportIntervals(data.sportSessions, includeRecovery = true)

        // Only UNSUPPORTED stops a metric before its calculator runs. A null result means
        // INSUFFICIENT_DATA when the metric's summary exists and NOT_READY when it does not. A
        // metric ends up either in sources or in skipped, never in both.
        fun addMetric(
            metric: DailyHealthScoreMetric,
            inputAvailable: Boolean,
            source: () -> DailyHealthMetricSource?,
        ) {
            if (capabilities.state(metric) == CapabilityState.UNSUPPORTED) {
                skipped[metric.rawValue] = DailyHealthMetricSkipReason.CAPABILITY_UNSUPPORTED.rawValue
                return
            }
            val calculated = source()
            if (calculated == null) {
                skipped[metric.rawValue] = if (inputAvailable) {
                    DailyHealthMetricSkipReason.INSUFFICIENT_DATA.rawValue
                } else {
                    DailyHealthMetricSkipReason.NOT_READY.rawValue
                }
            } else {
                sources += calculated
            }
        }

        // Sleep is keyed to request.sleepDate rather than reportDate, and it uses the scored
        // sessions and stages.
        addMetric(DailyHealthScoreMetric.SLEEP, data.sleepSummary != null) {
            data.sleepSummary?.let {
                DailyHealthMetricSourceCalculator.sleep(
                    profile,
                    request.sleepDate,
                    it,
                    data.scoredSleepSessions,
                    data.sleepStages,
                    zoneId,
                )
            }
        }
        addMetric(DailyHealthScoreMetric.ACTIVITY, data.activitySummary != null) {
            data.activitySummary?.let { DailyHealthMetricSourceCalculator.activity(profile, request.reportDate, it) }
        }
        // Heart rate gets the sleep intervals and the sport intervals without the recovery
        // padding.
        addMetric(DailyHealthScoreMetric.HEART_RATE, data.heartRateSummary != null) {
            data.heartRateSummary?.let {
                DailyHealthMetricSourceCalculator.heartRate(
                    profile,
                    request.reportDate,
                    it,
                    data.heartRateRecords,
                    sleepIntervals,
                    sportIntervals,
                )
            }
        }
        addMetric(DailyHealthScoreMetric.BLOOD_OXYGEN, data.bloodOxygenSummary != null) {
            data.bloodOxygenSummary?.let {
                DailyHealthMetricSourceCalculator.bloodOxygen(
                    profile,
                    request.reportDate,
                    it,
                    data.bloodOxygenRecords,
                )
            }
        }
        // Temperature gets sport intervals that are padded by the recovery margin.
        addMetric(DailyHealthScoreMetric.TEMPERATURE, data.temperatureSummary != null) {
            data.temperatureSummary?.let {
                DailyHealthMetricSourceCalculator.temperature(
                    profile,
                    request.reportDate,
                    it,
                    data.temperatureRecords,
                    sportRecoveryIntervals,
                )
            }
        }

        return DailyHealthMetricSourceBuildReport(
            reportDate = request.reportDate,
            sources = sources,
            skippedReasons = skipped,
        )
    }

    /**
     * A session is dropped when its status is excluded or when no end can be found. The end is
     * endTime if it is after start, otherwise start plus durationSeconds. For example, start
     * 10_000 with no endTime and 60 s gives end 70_000, or 1_870_000 with recovery.
     */
    private fun sportIntervals(
        sessions: List<SportSessionEntity>,
        includeRecovery: Boolean,
    ): List<DailyHealthTimeInterval> = sessions.mapNotNull { session ->
        if (session.status in INVALID_SPORT_STATUSES) return@mapNotNull null
        val endTime = session.endTime?.takeIf { it > session.startTime }
            ?: session.durationSeconds.takeIf { it > 0 }?.let { session.startTime + it * 1_000L }
            ?: return@mapNotNull null
        DailyHealthTimeInterval(
            start = session.startTime,
            // The recovery interval extends 30 minutes past the end of the session.
            end = if (includeRecovery) endTime + 1_800_000L else endTime,
        )
    }

    /**
     * Only strict ISO local dates parse. Anything else gives null, which build reports as an
     * invalid date.
     */
    private fun parseDate(value: String): LocalDate? = try {
        LocalDate.parse(value, DATE_FORMATTER)
    } catch (_: DateTimeParseException) {
        null
    }

    /**
     * Validation failures use the same AppError.Unknown wrapper as unexpected errors, so callers
     * can tell them apart only by the IllegalArgumentException cause.
     */
    private fun <T> invalid(message: String): Result<T> = Result.Failure(
        AppError.Unknown(IllegalArgumentException(message)),
    )

    private companion object {
        val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
        // Statuses are matched exactly, so a different case or spelling counts as valid.
        val INVALID_SPORT_STATUSES = setOf("invalid", "failed", "abandoned")
    }
}
