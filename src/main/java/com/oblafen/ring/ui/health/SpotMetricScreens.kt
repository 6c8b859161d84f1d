/*
 * Renders the blood-lipid and uric-acid spot-metric screens. One is a measurement page driven by
 * the ring's measurement controller, and the other is a history page that reads stored records for
 * a chosen day, week or month. The measurement screen mirrors the controller's state flow into two
 * local flags, a result value and a failure marker, and its single action button steps through
 * start, stop and reset depending on those flags. The detail screen turns the chosen date and
 * period into an epoch-millisecond range, observes stored records for the current user and device
 * in that range, and passes the chosen kind's records to SpotMetricDetailContent. That body
 * derives a trend verdict and status counts, then shows either a scatter chart and record list for
 * a day, or bucketed distributions for a week or month. The status strings "low" and "high" are
 * matched literally, and any other string is drawn and labelled as normal.
 */
package com.oblafen.ring.ui.health

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.SpotMetricStatus
import com.oblafen.ring.core.common.SpotMetricTrendAnalyzer
import com.oblafen.ring.core.common.SpotMetricTrendLevel
import com.oblafen.ring.core.common.SpotMetricTrendType
import com.oblafen.ring.core.common.SpotMetricValuePolicy
import com.oblafen.ring.data.ble.contract.MeasurementFailureReason
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.user.CalibrationGuard
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.common.HealthDatePeriod
import com.oblafen.ring.ui.common.HealthDateRangeNavigator
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.infoBlue
import com.oblafen.ring.ui.theme.successGreen
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textSecondary
import com.oblafen.ring.ui.theme.textTertiary
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.BGMain
import java.time.DayOfWeek
import java.time.Instant
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Measurement page for one spot-metric kind; all visible state is derived on each composition from
 * the controller's state plus the two remembered flags below.
 */
@Composable
fun SpotMetricMeasurementScreen(navController: NavHostController, kind: SpotMetricKind) {
    // Without an application instance the screen composes nothing.
    val app = RingApp.getInstance() ?: return
    val controller = app.bleClient.measurementController
    val measurementState = controller.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val colors = LocalRingColors.current
    val userAccount = app.userRepository.currentUser.collectAsStateWithLifecycle(initialValue = null)
    val connectionState = app.bleClient.connectionState.collectAsStateWithLifecycle()
    // The connected device's id, falling back to its MAC address when the id is blank; it is null
    // whenever the link is not in the Connected state, and it is passed to the calibration check
    // before a start.
    val deviceId = (connectionState.value as? BleConnectionState.Connected)?.device
        ?.let { device -> device.deviceId.ifBlank { device.mac.orEmpty() } }
    val calibrationGuard = remember { CalibrationGuard(app) }
    val title = if (kind == SpotMetricKind.BLOOD_LIPID) {
        stringResource(R.string.health_metric_blood_lipid)
    } else {
        stringResource(R.string.health_metric_uric_acid)
    }
    val activeState = measurementState.value
    // True only while the controller is measuring this screen's kind; a measurement of the other
    // kind in progress leaves this screen looking idle.
    val active = (activeState as? MeasurementState.Measuring)?.type == kind.measurementType
    // Both flags are remembered per kind, so opening the screen for the other kind starts clean.
    // latestValue holds the last result of this kind; userStoppedFailure marks the failed state
    // and is set by a stop, a timeout, a failed start or a Failed emission for this kind.
    val latestValue = remember(kind) { mutableStateOf<Double?>(null) }
    val userStoppedFailure = remember(kind) { mutableStateOf(false) }
    // State held by the controller when this screen opened for this kind.
    val initialState = remember(kind) { measurementState.value }
    // Not-worn during progress comes from the wear-contact flag of a Measuring state of this kind
    // only.
    val notWornFromProgress = active &&
        (activeState as? MeasurementState.Measuring)?.wearContact?.requiresAttention == true
    // A NOT_WORN failure counts only when the failure is reported for this kind.
    val failedNotWorn = (activeState as? MeasurementState.Failed)
        ?.takeIf { failure -> failure.type == kind.measurementType }
        ?.reason == MeasurementFailureReason.NOT_WORN
    // The failure route is gated on userStoppedFailure, so once the button resets the screen the
    // not-worn label disappears even while the controller may still hold that Failed state.
    val notWornStatus = notWornFromProgress || (userStoppedFailure.value && failedNotWorn)

    // Keyed on the observed state, so each new emission is handled once. Results of the other
    // metric kind are ignored. A Failed state for this kind, other than one already held when the
    // screen opened, clears any shown value and switches the screen into its failed state.
    LaunchedEffect(activeState, kind) {
        when (val state = measurementState.value) {
            is MeasurementState.BloodLipidResult -> {
                // A result of this kind stores its value and clears the failure flag, so the
                // completed state takes over from a previous failure.
                if (kind == SpotMetricKind.BLOOD_LIPID) {
                    latestValue.value = state.record.totalCholesterolMmol
                    userStoppedFailure.value = false
                }
            }
            is MeasurementState.UricAcidResult -> {
                if (kind == SpotMetricKind.URIC_ACID) {
                    latestValue.value = state.record.uricAcidUmol
                    userStoppedFailure.value = false
                }
            }
            is MeasurementState.Failed -> if (state.type == kind.measurementType && state !== initialState) {
                latestValue.value = null
                userStoppedFailure.value = true
            }
            else -> Unit
        }
    }

    // Stops the current measurement and puts the screen into its failed state whether or not the
    // stop call succeeded; other exceptions are ignored, but CancellationException is rethrown so
    // cancelling the scope still ends the coroutine.
    fun stop() {
        scope.launch {
            try {
                controller.stop(kind.measurementType)
            } catch (cause: CancellationException) {
                throw cause
            } catch (ignored: Exception) {
            }
            userStoppedFailure.value = true
        }
    }

    // Handles top-bar and system back. The stop runs in the same coroutine before popBackStack, so
    // it completes before the screen leaves composition and rememberCoroutineScope cancels its
    // scope. `active` is read from the composition that created this function.
    fun exit() {
        scope.launch {
            if (active) {
                try {
                    controller.stop(kind.measurementType)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (ignored: Exception) {
                }
                userStoppedFailure.value = true
            }
            navController.popBackStack()
        }
    }

    // Intercepts system back so that an active measurement is stopped before the page is left.
    BackHandler(onBack = ::exit)

    // Stops a measurement that has not finished within 50 seconds and reports it as failed.
    LaunchedEffect(active) {
        if (active) {
            // The effect is keyed on active, so if the measurement ends sooner the effect is
            // cancelled during this delay; the stop below fires only after 50 continuous seconds
            // of this kind measuring.
            delay(50_000L)
            try {
                controller.stop(kind.measurementType)
            } catch (cause: CancellationException) {
                throw cause
            } catch (ignored: Exception) {
            }
            // The value is cleared and the failed state is set even when the stop call threw.
            latestValue.value = null
            userStoppedFailure.value = true
        }
    }

    val requiresConnectedDevice = stringResource(R.string.measure_please_connect_device)
    // completed and latest both read latestValue, so completed is true exactly when latest is
    // non-null.
    val completed = latestValue.value != null
    val latest = latestValue.value
    val latestStatus = latest?.let {
        if (kind == SpotMetricKind.BLOOD_LIPID) {
            SpotMetricValuePolicy.bloodLipidStatus(it)
        } else {
            SpotMetricValuePolicy.uricAcidStatus(it)
        }
    }
    // A warning colour overrides everything. Otherwise a null status can only mean no value,
    // giving accent, and NORMAL only occurs with a value, giving success. LOW and HIGH use the
    // same colours that statusColor uses on the history page.
    val latestValueColor = if (notWornStatus || userStoppedFailure.value) {
        colors.warning
    } else
        when (latestStatus) {
            null, SpotMetricStatus.NORMAL -> if (completed) {
                colors.success
            } else {
                colors.accent
            }
            SpotMetricStatus.LOW -> infoBlue
            SpotMetricStatus.HIGH -> Color(0xFFFFB45C)
        }

    Column(Modifier.fillMaxSize().background(colors.bgMain)) {
        RingTopBar(title = title, onBack = ::exit, tint = colors.accent)
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The three flags passed here are the same active, completed and failed values that
            // drive the label and the button below.
            BloodSugarIcon(
                isMeasuring = active,
                hasResult = completed,
                measureFailed = userStoppedFailure.value,
                iconRes = if (kind == SpotMetricKind.BLOOD_LIPID) {
                    R.drawable.ic_blood_lipid
                } else {
                    R.drawable.ic_uric_acid
                },
                iconDescription = title,
            )
            Spacer(Modifier.height(32.dp))
            // The headline shows the status word for the value (low, normal or high), not the
            // number itself. It falls back to the generic failure text when there is no value.
            if (completed || userStoppedFailure.value) {
                Text(
                    text = latest?.let { statusText(it, kind) }
                        ?: stringResource(R.string.measure_failed),
                    color = latestValueColor,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
            }
            // The order of this when sets priority: not-worn beats measuring, which beats
            // complete, then failed, then idle. The label blinks in accent only while measuring
            // with good contact.
            BloodSugarStatusBlinkText(
                text = stringResource(
                    when {
                        notWornStatus -> R.string.measure_status_not_worn
                        active -> R.string.measure_status_measuring
                        completed -> R.string.measure_status_complete
                        userStoppedFailure.value -> R.string.measure_status_failed
                        else -> R.string.measure_status_idle
                    },
                ),
                color = if (active && !notWornStatus) colors.accent else latestValueColor,
                isBlinking = active && !notWornStatus,
            )
        }
        // The label resource is chosen from the same three flags that select the button's action
        // in the click handler.
        val actionLabel = measurementActionLabelRes(
            measurementActionState(
                isMeasuring = active,
                hasResult = completed,
                hasFailed = userStoppedFailure.value,
            ),
        )

        // The button background follows the same precedence as the click handler: measuring first,
        // then result, then failure, then idle.
        val actionBrush = when {
            active -> Brush.horizontalGradient(listOf(colors.dividerThick, colors.dividerThick))
            completed -> Brush.horizontalGradient(
                listOf(colors.success, colors.successGradientEnd),
            )

            userStoppedFailure.value -> Brush.horizontalGradient(
                listOf(colors.warning, colors.warningGradientEnd),
            )

            else -> Brush.horizontalGradient(listOf(colors.accent, colors.accent))
        }
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(bottom = 32.dp).height(52.dp)
                .background(actionBrush, RoundedCornerShape(26.dp)).clickable {
                    // One button with four actions, checked in order. It stops an active
                    // measurement; resets a finished or failed screen to idle by clearing both
                    // flags; shows a toast when no device is connected; otherwise checks
                    // calibration and starts.
                    if (active) {
                        stop()
                    } else if (completed || userStoppedFailure.value) {
                        latestValue.value = null
                        userStoppedFailure.value = false
                    } else if (connectionState.value !is BleConnectionState.Connected) {
                        Toast.makeText(app, requiresConnectedDevice, Toast.LENGTH_SHORT).show()
                    } else {
                        // With no signed-in user, the calibration check receives -1 as the user
                        // id.
                        val userId = userAccount.value?.userId ?: -1L
                        val calibrated = if (kind == SpotMetricKind.BLOOD_LIPID) {
                            calibrationGuard.canMeasureBloodLipid(userId, deviceId)
                        } else {
                            calibrationGuard.canMeasureUricAcid(userId, deviceId)
                        }
                        // An uncalibrated user is sent to the health settings route instead of a
                        // measurement being started.
                        if (!calibrated) {
                            navController.navigate(Routes.HealthSettings.route)
                        } else {
                            scope.launch {
                                try {
                                    // A Failure result or any non-cancellation exception from
                                    // start puts the screen into its failed state. On success
                                    // nothing is set here, because active then follows from the
                                    // controller's state.
                                    if (controller.start(kind.measurementType) is Result.Failure) userStoppedFailure.value = true
                                } catch (cause: CancellationException) {
                                    throw cause
                                } catch (error: Exception) {
                                    userStoppedFailure.value = true
                                }
                            }
                        }
                    }
                }, contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(actionLabel),
                color = if (active) textPrimary else colors.bgMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
            )
        }
    }
}

/**
 * History page for one spot-metric kind. It resolves the user, device and date range, observes
 * stored records, and passes the chosen kind's list to SpotMetricDetailContent.
 */
@Composable
fun SpotMetricDetailScreen(navController: NavHostController, kind: SpotMetricKind) {
    val app = RingApp.getInstance() ?: return
    val user = app.userRepository.currentUser.collectAsStateWithLifecycle(initialValue = null)
    val userId = user.value?.userId
    // Only a positive user id queries the repository; otherwise a single-null flow keeps the
    // device null. The flow is remembered per userId, so recompositions reuse the same
    // subscription.
    val device = remember(userId) {
        if (userId != null && userId > 0) {
            app.deviceRepository.observeLatestDevice(userId)
        } else {
            flowOf<DeviceEntity?>(null)
        }
    }.collectAsStateWithLifecycle(initialValue = null).value
    // Prefers the MAC address and falls back to the device id when it is blank; with no device,
    // the empty string is passed to the record queries.
    val deviceId = device?.macAddress?.ifBlank { device.deviceId } ?: ""
    val today = app.appDateProvider.currentDateKey.collectAsStateWithLifecycle()
    val settings = app.userSettingsProvider.settings.collectAsStateWithLifecycle()
    // Initialised once from today, so later changes to today do not move the selection.
    val selectedDate = remember { mutableStateOf(today.value) }
    val period = remember { mutableStateOf(HealthDatePeriod.DAY) }
    // Recomputed when the date, period or timezone setting changes. In WEEK, a Wednesday gives the
    // previous Monday through the following Sunday; in MONTH, any day gives the 1st through
    // lengthOfMonth. The pair runs from startOfDay of the first day to endOfDay of the last day.
    val range = remember(selectedDate.value, period.value, settings.value.timezoneId) {
        val selected = selectedDate.value.toLocalDate()
        val start = when (period.value) {
            HealthDatePeriod.DAY -> selected
            HealthDatePeriod.WEEK -> selected.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            HealthDatePeriod.MONTH -> selected.withDayOfMonth(1)
        }
        val end = when (period.value) {
            HealthDatePeriod.DAY -> start
            HealthDatePeriod.WEEK -> start.plusDays(6)
            HealthDatePeriod.MONTH -> start.withDayOfMonth(start.lengthOfMonth())
        }
        val dateProvider = app.appDateProvider
        dateProvider.startOfDay(DateKey.fromLocalDate(start)) to
                dateProvider.endOfDay(DateKey.fromLocalDate(end))
    }
    // Both kinds are observed whatever the kind is, and each flow is rebuilt only when user,
    // device or range bounds change. A missing user queries with -1.
    val bloodFlow = remember(userId, deviceId, range.first, range.second) {
        app.healthRepository.observeBloodLipids(
            userId = userId ?: -1L,
            deviceId = deviceId,
            startTime = range.first,
            endTime = range.second,
        )
    }
    val uricFlow = remember(userId, deviceId, range.first, range.second) {
        app.healthRepository.observeUricAcids(
            userId = userId ?: -1L,
            deviceId = deviceId,
            startTime = range.first,
            endTime = range.second,
        )
    }
    val blood = bloodFlow.collectAsStateWithLifecycle(initialValue = emptyList()).value
    val uric = uricFlow.collectAsStateWithLifecycle(initialValue = emptyList()).value
    // Only time, status, mode and source are kept for display; the measured values themselves are
    // not carried into the history page.
    val records = if (kind == SpotMetricKind.BLOOD_LIPID) {
        blood.map {
            SpotMetricDisplayRecord(it.timestamp, it.status, it.measureMode, it.source)
        }
    } else {
        uric.map {
            SpotMetricDisplayRecord(it.timestamp, it.status, it.measureMode, it.source)
        }
    }
    val title = if (kind == SpotMetricKind.BLOOD_LIPID) {
        stringResource(R.string.health_metric_blood_lipid)
    } else {
        stringResource(R.string.health_metric_uric_acid)
    }
    SpotMetricDetailContent(navController, app, title, records, range, period, selectedDate, today)
}

/**
 * Body of a spot-metric detail page (also the blood-sugar one): trend verdict, status counts, the
 * day's scatter chart and records, or the week's and month's distributions, and the findings.
 * [daySummary] goes under the trend verdict.
 */
@Composable
internal fun SpotMetricDetailContent(
    navController: NavHostController,
    app: RingApp,
    title: String,
    records: List<SpotMetricDisplayRecord>,
    range: Pair<Long, Long>,
    period: MutableState<HealthDatePeriod>,
    selectedDate: MutableState<DateKey>,
    today: State<DateKey>,
    daySummary: @Composable () -> Unit = {},
) {
    // Counts are keyed by the raw status string, and only the exact keys "normal", "high" and
    // "low" are read from them later.
    val statuses = records.groupingBy { it.status }.eachCount()
    // The analyzer receives statuses in time order, oldest first; any string other than "low" or
    // "high" counts as NORMAL here.
    val trend = SpotMetricTrendAnalyzer.analyze(
        records.sortedBy { it.timestamp }.map { record ->
            when (record.status) {
                "low" -> SpotMetricStatus.LOW
                "high" -> SpotMetricStatus.HIGH
                else -> SpotMetricStatus.NORMAL
            }
        },
    )

    Column(
        modifier = Modifier.fillMaxSize().background(BGMain).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        RingTopBar(
            title = stringResource(R.string.spot_metric_detail_title, title),
            onBack = { navController.popBackStack() },
            horizontalPadding = 0.dp,
        )
        Spacer(Modifier.height(16.dp))
        // The navigator writes back into the caller's state holders, which recomputes the range
        // and the observed records upstream.
        HealthDateRangeNavigator(
            selectedPeriod = period.value,
            selectedDateKey = selectedDate.value,
            todayDateKey = today.value,
            onPeriodChange = { period.value = it },
            onSelectDate = { selectedDate.value = it },
        )
        Spacer(Modifier.height(16.dp))
        CardBlock {
            Text(
                stringResource(R.string.bs_detail_trend_eval),
                color = textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = trendLevelText(trend.level),
                color = textPrimary,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                trendTypeText(trend.type),
                color = gold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(6.dp))
            Text(trendDetailText(trend.type), color = textTertiary)
        }
        Spacer(Modifier.height(16.dp))
        // Slot for caller-supplied content below the trend card; empty by default.
        daySummary()
        val counts = BloodSugarStatusCounts(
            normal = statuses["normal"] ?: 0,
            high = statuses["high"] ?: 0,
            low = statuses["low"] ?: 0,
        )
        BloodSugarStatusOverview(counts = counts)
        Spacer(Modifier.height(16.dp))
        // A day shows individual points and records; a week or a month shows bucketed counts
        // instead.
        if (period.value == HealthDatePeriod.DAY) {
            SpotMetricRangeScatterCard(records, range.first, range.second, title)
            Spacer(Modifier.height(16.dp))
            SpotMetricRecordList(records)
        } else {
            if (period.value == HealthDatePeriod.MONTH) {
                BloodSugarOverallDistributionCard(counts)
                Spacer(Modifier.height(16.dp))
            }
            // Buckets use the user's current zone to turn both the range start and each record
            // timestamp into local dates.
            val zoneId = app.userSettingsProvider.currentZoneId()
            val startDate = Instant.ofEpochMilli(range.first).atZone(zoneId).toLocalDate()
            // A WEEK gives seven one-day buckets labelled month/day. A 30-day month gives offsets
            // 0, 7, 14, 21 and 28, with labels 1–7, 8–14, 15–21, 22–28 and 29–30; minOf cuts the
            // last bucket at dayCount.
            val dayCount = if (period.value == HealthDatePeriod.WEEK) 7 else startDate.lengthOfMonth()
            val bucketSize = if (period.value == HealthDatePeriod.WEEK) 1 else 7
            val rows = buildList {
                for (offset in 0 until dayCount step bucketSize) {
                    val start = startDate.plusDays(offset.toLong())
                    // end is exclusive, which is why the filter uses < end and the label uses end
                    // minus one day.
                    val end = startDate.plusDays(minOf(offset + bucketSize, dayCount).toLong())
                    val bucketRecords = records.filter { record ->
                        val recordDate = Instant.ofEpochMilli(record.timestamp)
                            .atZone(zoneId).toLocalDate()
                        recordDate >= start && recordDate < end
                    }
                    add(
                        BloodSugarDistributionRow(
                            label = if (bucketSize == 1) {
                                "${start.monthValue}/${start.dayOfMonth}"
                            } else {
                                "${start.dayOfMonth}–${end.minusDays(1).dayOfMonth}"
                            },
                            counts = BloodSugarStatusCounts(
                                normal = bucketRecords.count { it.status == "normal" },
                                high = bucketRecords.count { it.status == "high" },
                                low = bucketRecords.count { it.status == "low" },
                            ),
                            48.dp,
                        ),
                    )
                }
            }
            // The title says daily distribution for a week and weekly distribution for a month,
            // matching bucketSize.
            BloodSugarDistributionCard(
                title = stringResource(
                    if (period.value == HealthDatePeriod.WEEK) {
                        R.string.bs_detail_daily_distribution
                    } else {
                        R.string.bs_detail_weekly_distribution
                    },
                ),
                rows = rows,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Findings repeat the trend detail text and add the three status counts formatted into one
        // sentence.
        BloodSugarMainFindingsCard(
            findings = listOf(
                trendDetailText(trend.type),
                stringResource(
                    R.string.spot_metric_counts,
                    counts.normal,
                    counts.high,
                    counts.low,
                ),
            ),
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Day chart with three horizontal status bands, high at the top and low at the bottom, and one dot
 * per record placed by time across the range.
 */
@Composable
private fun SpotMetricRangeScatterCard(
    records: List<SpotMetricDisplayRecord>,
    startTime: Long,
    endTime: Long,
    title: String,
) {
    // Re-sorted only when the records list changes; later records are drawn on top.
    val sortedRecords = remember(records) { records.sortedBy { it.timestamp } }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .padding(16.dp),
    ) {
        Text(title, color = textPrimary, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(12.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RingRadius.md)
                .border(1.dp, dividerThin.copy(alpha = 0.7f), RingRadius.md),
        ) {
            Canvas(Modifier.fillMaxSize()) {
                val width = size.width
                val height = size.height
                // The bands split the height into thirds. At 200dp, high spans about 0–66, normal
                // about 66–134 and low about 134–200.
                val highBandEnd = height * 0.33f
                val normalBandEnd = height * 0.67f
                drawRect(
                    color = Color(0xFFFFB45C).copy(alpha = 0.16f),
                    topLeft = Offset.Zero,
                    size = Size(width, highBandEnd),
                )
                drawRect(
                    color = successGreen.copy(alpha = 0.13f),
                    topLeft = Offset(0f, highBandEnd),
                    size = Size(width, normalBandEnd - highBandEnd),
                )
                drawRect(
                    color = infoBlue.copy(alpha = 0.10f),
                    topLeft = Offset(0f, normalBandEnd),
                    size = Size(width, height - normalBandEnd),
                )
                // Dashed separators at the band boundaries, inset 8dp from each side.
                val separatorEffect =
                    PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 6.dp.toPx()))
                drawLine(
                    color = dividerThin.copy(alpha = 0.8f),
                    start = Offset(8.dp.toPx(), highBandEnd),
                    end = Offset(width - 8.dp.toPx(), highBandEnd),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = separatorEffect,
                )
                drawLine(
                    color = dividerThin.copy(alpha = 0.8f),
                    start = Offset(8.dp.toPx(), normalBandEnd),
                    end = Offset(width - 8.dp.toPx(), normalBandEnd),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = separatorEffect,
                )
                // The duration is clamped to at least one millisecond, so an empty or inverted
                // range divides by 1 rather than 0.
                val duration = (endTime - startTime).coerceAtLeast(1L).toFloat()
                // x is the record's fraction of the range times the width, so a record at the
                // midpoint of a day lands at width/2. It is clamped 10dp from each edge so edge
                // dots stay fully visible. y is the centre of the status's band: 0.165 and 0.835
                // are halfway through the top and bottom thirds.
                sortedRecords.forEach { record ->
                    val x = ((record.timestamp - startTime) / duration * width)
                        .coerceIn(10.dp.toPx(), width - 10.dp.toPx())
                    val y = height * when (record.status) {
                        "high" -> 0.165f
                        "low" -> 0.835f
                        else -> 0.5f
                    }
                    drawCircle(
                        color = statusColor(record.status),
                        radius = 3.5.dp.toPx(),
                        center = Offset(x, y),
                    )
                }
            }
            // Zone labels are overlaid on the canvas. The low label is lifted 36dp so it sits
            // above the time-label row along the bottom.
            SpotMetricZoneLabel(
                text = stringResource(R.string.bs_detail_high),
                color = Color(0xFFFFB45C),
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 10.dp),
            )
            SpotMetricZoneLabel(
                text = stringResource(R.string.bs_detail_normal),
                color = successGreen,
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 10.dp),
            )
            SpotMetricZoneLabel(
                text = stringResource(R.string.bs_detail_low),
                color = infoBlue,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 36.dp),
            )
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.24f)).padding(horizontal = 10.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Axis labels come from one comma-separated resource and are spread evenly with
                // SpaceBetween; their count is however many entries the resource holds.
                stringResource(R.string.bs_detail_time_labels).split(",").forEach { label ->
                    Text(text = label, color = textTertiary, fontSize = 10.sp)
                }
            }
        }
    }
}

/**
 * Pill-shaped label with a translucent background so it stays readable over the coloured bands.
 */
@Composable
private fun SpotMetricZoneLabel(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .clip(RingRadius.pill)
            .background(surface2.copy(alpha = 0.82f))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Collapsible list of records, newest first, showing only a header with the record count until it
 * is expanded.
 */
@Composable
private fun SpotMetricRecordList(
    records: List<SpotMetricDisplayRecord>,
) {
    // Not keyed, so the expanded state survives changes to the records list.
    var expanded by remember { mutableStateOf(false) }
    val sorted = remember(records) {
        records.sortedByDescending { it.timestamp }
    }
    val formatter = rememberAppTimeFormatter()
    Column(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RingRadius.md)
                .border(1.dp, dividerThin, RingRadius.md)
                .background(surface2),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.detail_details),
                    color = textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    stringResource(
                        R.string.detail_records_count_format,
                        sorted.size,
                        stringResource(if (expanded) R.string.detail_collapse else R.string.detail_expand),
                    ),
                    color = textTertiary,
                    fontSize = 12.sp,
                )
            }
            if (expanded) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(dividerThin))
            }
            // An expanded list with no records shows a single no-records message instead of rows.
            if (expanded && sorted.isEmpty()) {
                Text(
                    stringResource(R.string.detail_no_records),
                    modifier = Modifier.padding(14.dp),
                    color = textTertiary,
                    fontSize = 13.sp,
                )
            } else if (expanded) {
                sorted.forEachIndexed { index, record ->
                    val status = record.status
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Box(
                                Modifier.size(8.dp).clip(RingRadius.pill)
                                    .background(statusColor(status)),
                            )
                            Text(
                                formatter.formatTime(record.timestamp),
                                color = textPrimary,
                                fontSize = 13.sp,
                            )
                        }
                        // Source label: measureMode 1 means auto; 0 means manual only when the
                        // source is "device_real_time"; any other combination shows the
                        // unknown-source text.
                        Text(
                            localizedStatus(status) + " · " + stringResource(
                                if (record.measureMode == 1) {
                                    R.string.spot_metric_auto
                                } else if (record.measureMode == 0 && record.source == "device_real_time") {
                                    R.string.spot_metric_manual
                                } else {
                                    R.string.spot_metric_unknown_source
                                },
                            ),
                            color = statusColor(status),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // Dividers are drawn only between rows, never after the last one.
                    if (index < sorted.lastIndex) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(dividerThin))
                    }
                }
            }
        }
    }
}

/**
 * Maps the trend level to its label; because this when is an exhaustive expression over the enum,
 * a new level will not compile until it is mapped here.
 */
@Composable
private fun trendLevelText(level: SpotMetricTrendLevel): String =
    stringResource(
        when (level) {
            SpotMetricTrendLevel.INSUFFICIENT -> R.string.spot_metric_trend_level_insufficient
            SpotMetricTrendLevel.STABLE -> R.string.spot_metric_trend_level_stable
            SpotMetricTrendLevel.ATTENTION -> R.string.spot_metric_trend_level_attention
        },
    )

/**
 * Headline text for the trend type, shown in gold under the level.
 */
@Composable
private fun trendTypeText(type: SpotMetricTrendType): String =
    stringResource(
        when (type) {
            SpotMetricTrendType.UNKNOWN -> R.string.spot_metric_trend_unknown
            SpotMetricTrendType.MOSTLY_NORMAL -> R.string.spot_metric_trend_mostly_normal
            SpotMetricTrendType.HIGH_TENDENCY -> R.string.spot_metric_trend_high
            SpotMetricTrendType.LOW_TENDENCY -> R.string.spot_metric_trend_low
            SpotMetricTrendType.MIXED_FLUCTUATION -> R.string.spot_metric_trend_mixed
        },
    )

/**
 * Longer explanation for the trend type, used both in the trend card and as the first finding.
 */
@Composable
private fun trendDetailText(type: SpotMetricTrendType): String =
    stringResource(
        when (type) {
            SpotMetricTrendType.UNKNOWN -> R.string.spot_metric_trend_unknown_detail
            SpotMetricTrendType.MOSTLY_NORMAL -> R.string.spot_metric_trend_mostly_normal_detail
            SpotMetricTrendType.HIGH_TENDENCY -> R.string.spot_metric_trend_high_detail
            SpotMetricTrendType.LOW_TENDENCY -> R.string.spot_metric_trend_low_detail
            SpotMetricTrendType.MIXED_FLUCTUATION -> R.string.spot_metric_trend_mixed_detail
        },
    )

/**
 * Shared card container with the large radius, a thin border and 18dp padding.
 */
@Composable
private fun CardBlock(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(surface2, RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .padding(18.dp),
        content = content,
    )
}

/**
 * Any unrecognised status string is labelled normal, consistent with statusColor and the trend
 * mapping.
 */
@Composable
private fun localizedStatus(status: String): String {
    return stringResource(
        when (status) {
            "low" -> R.string.spot_metric_status_low
            "high" -> R.string.spot_metric_status_high
            else -> R.string.spot_metric_status_normal
        },
    )
}

/**
 * A plain function rather than a composable, so the Canvas draw lambda can call it.
 */
private fun statusColor(status: String): Color = when (status) {
    "low" -> infoBlue
    "high" -> Color(0xFFFFB45C)
    else -> successGreen
}

/**
 * Derives the status from the numeric value using the kind's value policy, rather than from a
 * stored status string.
 */
@Composable
private fun statusText(value: Double, kind: SpotMetricKind): String {
    val status = if (kind == SpotMetricKind.BLOOD_LIPID) {
        SpotMetricValuePolicy.bloodLipidStatus(value)
    } else {
        SpotMetricValuePolicy.uricAcidStatus(value)
    }
    return stringResource(
        when (status) {
            SpotMetricStatus.LOW -> R.string.spot_metric_status_low
            SpotMetricStatus.HIGH -> R.string.spot_metric_status_high
            SpotMetricStatus.NORMAL -> R.string.spot_metric_status_normal
        },
    )
}
