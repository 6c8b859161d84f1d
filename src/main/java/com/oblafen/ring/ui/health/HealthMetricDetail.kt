/*
 * Supplies the pieces the metric detail screens assemble: date-range helpers, a scrolling page
 * frame, a statistics row, a tap-selectable trend chart, a collapsible list and a query holder. A
 * screen calls rememberMetricDetailQuery first, which resolves the user, device and today and
 * remembers the period and selected day. The page frame's navigator writes those two states. The
 * query's bounds, start and end times and cache keys are recomputed from them on every read, and
 * the chart and list draw only what the caller passes them.
 */
package com.oblafen.ring.ui.health

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.HealthDatePeriod
import com.oblafen.ring.ui.common.HealthDateRangeNavigator
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shared frame of the heart-rate, temperature and stress detail screens: the same period
// navigator, statistics row, trend chart and collapsible list as the other detail screens.

/** Inclusive first and last day of the day, Monday-based week or calendar month holding [selected]. */
internal fun periodBounds(selected: DateKey, period: HealthDatePeriod): Pair<DateKey, DateKey> {
    // Both ends are derived from start, so the month end follows that month's own length, for
    // example 28 or 29 for February.
    val date = selected.toLocalDate()
    val start = when (period) {
        HealthDatePeriod.DAY -> date
        // previousOrSame keeps a Monday as it is and takes a Wednesday back two days; the week
        // then ends on the Sunday six days later.
        HealthDatePeriod.WEEK -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        HealthDatePeriod.MONTH -> date.withDayOfMonth(1)
    }
    val end = when (period) {
        HealthDatePeriod.DAY -> start
        HealthDatePeriod.WEEK -> start.plusDays(6)
        HealthDatePeriod.MONTH -> start.withDayOfMonth(start.lengthOfMonth())
    }
    return DateKey.fromLocalDate(start) to DateKey.fromLocalDate(end)
}

/** Monday of the week holding a "yyyy-MM-dd" key; the month view groups daily summaries by it. */
internal fun weekMonday(dateKey: String): LocalDate =
    LocalDate.parse(dateKey).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/** "M/d - M/d" label of a week of summaries. */
internal fun weekLabel(first: String, last: String): String {
    // Both keys must parse as ISO dates or LocalDate.parse throws; month and day print without
    // leading zeros, so month 3 day 9 prints as 3/9.
    val a = LocalDate.parse(first)
    val b = LocalDate.parse(last)
    return "${a.monthValue}/${a.dayOfMonth} - ${b.monthValue}/${b.dayOfMonth}"
}

/**
 * The frame holds no state of its own: the period and day states belong to the caller, the
 * navigator writes them, and content reads them on the next recomposition. A null navController
 * makes back do nothing.
 */
@Composable
internal fun MetricDetailPage(
    title: String,
    navController: NavHostController?,
    period: MutableState<HealthDatePeriod>,
    selectedDate: MutableState<DateKey>,
    today: DateKey,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalRingColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bgMain)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(10.dp))
        // The column already pads 22 dp on each side, so the bar adds no padding of its own.
        RingTopBar(title = title, onBack = { navController?.popBackStack() }, horizontalPadding = 0.dp)
        Spacer(Modifier.height(8.dp))
        HealthDateRangeNavigator(
            selectedPeriod = period.value,
            selectedDateKey = selectedDate.value,
            todayDateKey = today,
            onPeriodChange = { period.value = it },
            onSelectDate = { selectedDate.value = it },
        )
        Spacer(Modifier.height(16.dp))
        // The caller's content runs inside the scrolling column, below the navigator.
        content()
        Spacer(Modifier.height(16.dp))
    }
}

/** Average, highest and lowest of the shown readings; "--" where there are none. */
@Composable
internal fun MetricStatsRow(avg: String?, max: String?, min: String?, unit: String) {
    val colors = LocalRingColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, colors.dividerThin, RingRadius.lg),
    ) {
        // Each cell takes an equal third of the row; the labels reuse the sleep statistics
        // strings.
        StatCell(stringResource(R.string.sleep_stat_avg), avg ?: "--", unit, Modifier.weight(1f))
        StatCell(stringResource(R.string.sleep_stat_max), max ?: "--", unit, Modifier.weight(1f))
        StatCell(stringResource(R.string.sleep_stat_min), min ?: "--", unit, Modifier.weight(1f))
    }
}

/**
 * Line chart of [points] between [startTime] and [endTime] on a fixed [minValue]..[maxValue]
 * axis; a tap selects a point through the screen's own selector and shows it in a tooltip.
 */
@Composable
internal fun <P> MetricTrendChart(
    title: String,
    points: List<P>,
    startTime: Long,
    endTime: Long,
    minValue: Float,
    maxValue: Float,
    timeOf: (P) -> Long,
    valueOf: (P) -> Float,
    tooltipOf: (P) -> String,
    selector: PointerInputScope.(MutableState<P?>) -> (Offset) -> Unit,
) {
    val colors = LocalRingColors.current
    // The selection is remembered per points list, so new data clears any selected point and its
    // tooltip.
    val selected = remember(points) { mutableStateOf<P?>(null) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, colors.dividerThin, RingRadius.lg)
            .background(colors.surface2)
            .padding(14.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().height(180.dp)) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(points, startTime, endTime) {
                        detectTapGestures(onTap = selector(selected))
                    },
            ) {
                // The 30dp left gutter holds the axis labels and matches the selectors' offset.
                val left = 30.dp.toPx()
                val top = 8.dp.toPx()
                // Plot width and height are kept at least 1 px, the time span at least 1 ms and
                // the value range at least 0.001, so the x and y mappings never divide by zero.
                val plotW = (size.width - left).coerceAtLeast(1f)
                val plotH = (size.height - top - 12.dp.toPx()).coerceAtLeast(1f)
                val span = (endTime - startTime).toFloat().coerceAtLeast(1f)
                val range = (maxValue - minValue).coerceAtLeast(0.001f)
                // Both mappings clamp to the plot, so a point outside the window or the value axis
                // is pinned to its edge; y is flipped so larger values sit higher, and on a
                // 40..100 axis a value of 70 lands halfway down.
                fun x(t: Long) = left + ((t - startTime) / span).coerceIn(0f, 1f) * plotW
                fun y(v: Float) = top + plotH * (1f - ((v - minValue) / range).coerceIn(0f, 1f))
                // Axis labels are drawn on the native canvas with an android.graphics.Paint in the
                // tertiary text colour at 9 sp.
                val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = colors.textTertiary.toArgb()
                    textSize = 9.sp.toPx()
                }
                (0..3).forEach { i ->
                    val v = minValue + range * i / 3f
                    // There are four grid lines, at minValue plus 0, 1/3, 2/3 and all of the
                    // range, so 40..100 gives 40, 60, 80 and 100. Labels drop the decimals once
                    // the range is 6 or more, while a 36..37.5 axis reads 36.0, 36.5, 37.0 and
                    // 37.5. Each baseline sits a third of the text size below its line.
                    drawLine(colors.dividerThin.copy(alpha = 0.3f), Offset(left, y(v)), Offset(size.width, y(v)), 0.5f)
                    drawContext.canvas.nativeCanvas.drawText(
                        if (range >= 6f) v.toInt().toString() else String.format("%.1f", v), 0f, y(v) + paint.textSize / 3f, paint,
                    )
                }
                // The line needs two points and joins them in list order, so points must come
                // sorted by time; the dots below are drawn for every point, so a single reading
                // still shows.
                if (points.size >= 2) {
                    val path = Path()
                    points.forEachIndexed { i, p ->
                        if (i == 0) path.moveTo(x(timeOf(p)), y(valueOf(p))) else path.lineTo(x(timeOf(p)), y(valueOf(p)))
                    }
                    drawPath(path, colors.accent, style = Stroke(width = 2.dp.toPx()))
                }
                points.forEach { p ->
                    val isSelected = selected.value == p
                    drawCircle(colors.accent, if (isSelected) 4.5.dp.toPx() else 3.dp.toPx(), Offset(x(timeOf(p)), y(valueOf(p))))
                }
            }
            // The tooltip overlays the chart's top-right corner while a point is selected.
            selected.value?.let { point ->
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(y = 6.dp)
                        .background(colors.tooltipBg.copy(alpha = 0.86f), RingRadius.sm)
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                ) {
                    Text(tooltipOf(point), color = colors.tooltipText, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Collapsible list of (title, value, sub) rows, newest first as given. */
@Composable
internal fun MetricDetailList(rows: List<Triple<String, String, String>>, expanded: Boolean, onToggle: () -> Unit) {
    val colors = LocalRingColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, colors.dividerThin, RingRadius.lg)
            .background(colors.surface2)
            .animateContentSize()
            .padding(14.dp),
    ) {
        // The whole header row toggles; the expanded flag lives with the caller, which passes it
        // back in.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.detail_details), style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
            Text(
                stringResource(if (expanded) R.string.detail_collapse else R.string.detail_expand),
                style = MaterialTheme.typography.labelSmall,
                color = colors.textTertiary,
            )
        }
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            // An empty list shows the no-data text in place of rows, and only while the list is
            // expanded.
            if (rows.isEmpty()) {
                Text(stringResource(R.string.detail_no_data), style = MaterialTheme.typography.labelMedium, color = colors.textTertiary)
            }
            rows.forEach { (title, value, sub) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text column takes the spare width, so the value at the end keeps its
                    // size and long titles wrap.
                    Column(Modifier.weight(1f)) {
                        Text(title, color = colors.textPrimary, style = MaterialTheme.typography.bodySmall)
                        // Blank subtitles are skipped, so a row without one stays a single line.
                        if (sub.isNotBlank()) {
                            Text(sub, color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(value, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
                }
            }
        }
    }
}


/** Who and what a metric detail screen shows: user, device, today, and the chosen period and day. */
internal class MetricDetailQuery(
    val app: RingApp,
    val userId: Long?,
    val deviceId: String?,
    val today: DateKey,
    val period: MutableState<HealthDatePeriod>,
    val selectedDate: MutableState<DateKey>,
) {
    /**
     * bounds is a getter, so it and the two times below are recomputed from the current period and
     * day on every read rather than cached.
     */
    val bounds: Pair<DateKey, DateKey> get() = periodBounds(selectedDate.value, period.value)
    /**
     * The range runs from the start of the first day to the end of the last, so both end days are
     * covered whole.
     */
    val startTime: Long get() = app.appDateProvider.startOfDay(bounds.first)
    val endTime: Long get() = app.appDateProvider.endOfDay(bounds.second)

    /** Cache key of one query of this screen, so another user, device, range or tab never shares it. */
    fun cacheKey(name: String) = "$name|$userId|$deviceId|${bounds.first}|${bounds.second}|${period.value}"
}

/**
 * The user and device come from the main view model when given, otherwise from the repositories
 * (the device from the auto-connect target). [initialDateKey] is honoured when it is not after today.
 */
@Composable
internal fun rememberMetricDetailQuery(mainViewModel: MainViewModel?, initialDateKey: String?): MetricDetailQuery {
    val app = LocalContext.current.applicationContext as RingApp
    // The user is null until the first one arrives; collection pauses while the lifecycle is below
    // STARTED.
    val user by (mainViewModel?.user ?: app.userRepository.currentUser).collectAsStateWithLifecycle(null)
    val userId = user?.userId
    // With a view model, its device state is used; without one, produceState keyed on userId loads
    // the auto-connect device on the IO dispatcher once per user and stays null while there is no
    // user.
    val deviceId by (mainViewModel?.deviceId?.collectAsStateWithLifecycle()
        ?: produceState<String?>(null, userId) {
            val uid = userId ?: return@produceState
            value = withContext(Dispatchers.IO) { loadAutoConnectDeviceId(app, uid) }
        })
    // today follows the date provider's current day, so it changes whenever that day changes.
    val today by app.appDateProvider.currentDateKey.collectAsStateWithLifecycle()
    // The period always starts at DAY; neither this state nor the selected day outlives the
    // composition.
    val period = remember { mutableStateOf(HealthDatePeriod.DAY) }
    val selectedDate = remember {
        // initialDateKey is read only on first composition and kept only when DateKey.isValid
        // accepts it and it compares as not after today's value; otherwise the page opens at
        // today, which is also what a future or malformed key gives.
        mutableStateOf(initialDateKey?.takeIf { DateKey.isValid(it) && it <= today.value }?.let(::DateKey) ?: today)
    }
    // A new holder is built on each recomposition but wraps the same remembered states, so callers
    // always see the current user, device and today.
    return MetricDetailQuery(app, userId, deviceId, today, period, selectedDate)
}
