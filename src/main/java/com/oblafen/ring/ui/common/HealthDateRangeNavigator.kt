/*
 * Draws a day/week/month switch, a row of five nearby periods and a calendar button that opens a
 * picker dialog for jumping further. The caller holds the selected period and date. This code
 * turns the DateKeys into LocalDates and compares them through periodStart, so each check runs on
 * the first day of a period. It reports choices back through onPeriodChange and onSelectDate, and
 * each date it reports is already a period start. Local state is limited to whether the dialog is
 * shown and which month or year the dialog is paging through. Periods that start after the current
 * one cannot be tapped.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.oblafen.ring.R
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * The selection is not stored here: the caller must pass back the values it receives through
 * onPeriodChange and onSelectDate, or the strip will not move. Every date sent through
 * onSelectDate is a period start, so in week mode it is a Monday and in month mode a first of
 * month.
 */
@Composable
fun HealthDateRangeNavigator(
    selectedPeriod: HealthDatePeriod,
    selectedDateKey: DateKey,
    todayDateKey: DateKey,
    onPeriodChange: (HealthDatePeriod) -> Unit,
    onSelectDate: (DateKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalRingColors.current
    val today = todayDateKey.toLocalDate()
    val selectedDate = selectedDateKey.toLocalDate()
    // Five entries around the selection; see visibleDates for how each period builds them.
    val items = visibleDates(selectedPeriod, selectedDate)
    // Start of the period that contains today; strip items that start after it are disabled, so
    // the user cannot step into future days, weeks or months.
    val currentPeriodStart = selectedPeriod.periodStart(today)
    // Selection is matched by period start, not by exact date, so in week mode any day of the
    // selected week highlights that week's item.
    val selectedPeriodStart = selectedPeriod.periodStart(selectedDate)
    // Only the dialog's visibility is local; it has no remember keys, so a period or date change
    // leaves an open dialog open until it is dismissed or a date is picked.
    var showPicker by remember { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(RingSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RingRadius.md)
                .background(colors.surface2)
                .border(1.dp, colors.borderMedium, RingRadius.md)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs follow the enum's declaration order; tapping the tab that is already selected
            // still calls onPeriodChange.
            HealthDatePeriod.entries.forEach { period ->
                val selected = period == selectedPeriod
                // The when has no else branch, so adding a period value will not compile until it
                // gets a label here.
                val label = when (period) {
                    HealthDatePeriod.DAY -> stringResource(R.string.detail_period_day)
                    HealthDatePeriod.WEEK -> stringResource(R.string.detail_period_week)
                    HealthDatePeriod.MONTH -> stringResource(R.string.detail_period_month)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RingRadius.md)
                        .then(if (selected) Modifier.background(colors.accentSoft) else Modifier)
                        .dateNavigatorClickable { onPeriodChange(period) }
                        .height(46.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (selected) colors.accentLight else colors.textSecondary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
        // BoxWithConstraints supplies maxWidth, so item sizes can come from the width actually
        // available.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val gap = 6.dp
            val calendarButtonSize = 56.dp
            // The calendar button and the one gap before it are reserved first and the strip gets
            // the rest. With 360dp: 360 − 56 − 6 = 298dp, then (298 − 4 × 6) / 5 = 54.8dp, which
            // the clamp below lowers to 52dp.
            val availableWidth = maxWidth - calendarButtonSize - gap
            // Five items share the remaining width, clamped to a usable size.
            val autoItemSize = ((availableWidth - gap * 4) / 5).coerceIn(44.dp, 52.dp)
            // Week mode ignores the computed size and uses fixed 96 by 48dp items, wide enough for
            // a two-date range. Five of them plus gaps take 504dp, more than the 298dp in the
            // example above, so that row scrolls horizontally.
            val itemWidth = if (selectedPeriod == HealthDatePeriod.WEEK) 96.dp else autoItemSize
            val itemHeight = if (selectedPeriod == HealthDatePeriod.WEEK) 48.dp else autoItemSize
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier
                        .width(availableWidth)
                        .then(
                            if (selectedPeriod == HealthDatePeriod.WEEK) {
                                // rememberScrollState is only called in week mode, so leaving week
                                // mode discards the scroll position and returning starts at zero.
                                Modifier.horizontalScroll(rememberScrollState())
                            } else {
                                Modifier
                            },
                        ),
                    horizontalArrangement = if (selectedPeriod == HealthDatePeriod.WEEK) {
                        Arrangement.spacedBy(gap)
                    } else {
                        // Day and month items are centred within the reserved width and do not
                        // scroll.
                        Arrangement.spacedBy(gap, Alignment.CenterHorizontally)
                    },
                ) {
                    items.forEach { date ->
                        val periodStart = selectedPeriod.periodStart(date)
                        val selected = periodStart == selectedPeriodStart
                        DateRangeItem(
                            period = selectedPeriod,
                            date = periodStart,
                            selected = selected,
                            enabled = !periodStart.isAfter(currentPeriodStart),
                            width = itemWidth,
                            height = itemHeight,
                            onClick = { onSelectDate(DateKey.fromLocalDate(periodStart)) },
                        )
                    }
                }
                Spacer(Modifier.width(gap))
                CalendarDatePickerButton(
                    onClick = { showPicker = true },
                    size = calendarButtonSize,
                )
            }
        }
    }

    // The dialog's callback hides it first and then turns the picked date into a period start
    // again. The caller therefore gets the same kind of value it gets from the strip.
    if (showPicker) {
        HealthPeriodPickerDialog(
            period = selectedPeriod,
            selectedDate = selectedDate,
            today = today,
            onDismiss = { showPicker = false },
            onSelectDate = {
                showPicker = false
                onSelectDate(DateKey.fromLocalDate(selectedPeriod.periodStart(it)))
            },
        )
    }
}

/**
 * Square button of the given size that only reports taps; the caller opens the dialog by setting
 * showPicker.
 */
@Composable
private fun CalendarDatePickerButton(
    onClick: () -> Unit,
    size: Dp,
) {
    val colors = LocalRingColors.current
    Box(
        modifier = Modifier
            .width(size)
            .height(size)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface3)
            .dateNavigatorClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_calendar),
            contentDescription = stringResource(R.string.detail_period_day),
            modifier = Modifier
                .width(28.dp)
                .height(28.dp),
        )
    }
}

/**
 * Calendar dialog with a layout chosen by period: a day grid, week-range cells or month cells. It
 * pages by month, or by year in month mode, and never pages forward past today's month or year. A
 * tapped day, week start or month start goes to onSelectDate; the dialog does not close itself.
 */
@Composable
private fun HealthPeriodPickerDialog(
    period: HealthDatePeriod,
    selectedDate: LocalDate,
    today: LocalDate,
    onDismiss: () -> Unit,
    onSelectDate: (LocalDate) -> Unit,
) {
    val colors = LocalRingColors.current
    // In month mode the picker pages by year, otherwise by month.
    var displayedMonth by remember(period, selectedDate) {
        // Keyed on period and selectedDate, so a new selection or period resets the paging. Month
        // mode stores the first of January, other modes the first of the month.
        mutableStateOf(if (period == HealthDatePeriod.MONTH) selectedDate.withDayOfYear(1) else selectedDate.withDayOfMonth(1))
    }
    // Only the day grid uses monthStart and the grid dates below, but they are computed in every
    // mode.
    val monthStart = displayedMonth.withDayOfMonth(1)
    // Six Sunday-first weeks covering the displayed month.
    val gridStart = monthStart.minusDays(monthStart.dayOfWeek.value.toLong() % 7)
    // 42 cells are six rows of seven, enough for any month: a 31-day month that starts on a
    // Saturday needs 6 + 31 = 37 cells.
    val gridDays = (0 until 42).map { gridStart.plusDays(it.toLong()) }
    val selectedPeriodStart = period.periodStart(selectedDate)
    // Forward paging stops at today's year in month mode and at today's month otherwise; backward
    // paging has no limit.
    val canGoNext = if (period == HealthDatePeriod.MONTH) {
        displayedMonth.year < today.year
    } else {
        displayedMonth.isBefore(today.withDayOfMonth(1))
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .clip(RingRadius.lg),
            shape = RingRadius.lg,
            color = colors.surface2,
        ) {
            Column(
                modifier = Modifier
                    .padding(RingSpacing.md),
                verticalArrangement = Arrangement.spacedBy(RingSpacing.md),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.calendar_header_format, displayedMonth.year, displayedMonth.monthValue),
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    IconButton(
                        onClick = {
                            displayedMonth = if (period == HealthDatePeriod.MONTH) {
                                displayedMonth.minusYears(1)
                            } else {
                                displayedMonth.minusMonths(1)
                            }
                        },
                    ) {
                        Text("‹", style = MaterialTheme.typography.headlineSmall)
                    }
                    IconButton(
                        onClick = {
                            displayedMonth = if (period == HealthDatePeriod.MONTH) {
                                displayedMonth.plusYears(1)
                            } else {
                                displayedMonth.plusMonths(1)
                            }
                        },
                        enabled = canGoNext,
                    ) {
                        Text("›", style = MaterialTheme.typography.headlineSmall)
                    }
                }
                when (period) {
                    HealthDatePeriod.DAY -> Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // Labels run Sunday first to line up with the Sunday-aligned
                            // gridStart.
                            val weekdays = listOf(
                                stringResource(R.string.calendar_weekday_sun),
                                stringResource(R.string.calendar_weekday_mon),
                                stringResource(R.string.calendar_weekday_tue),
                                stringResource(R.string.calendar_weekday_wed),
                                stringResource(R.string.calendar_weekday_thu),
                                stringResource(R.string.calendar_weekday_fri),
                                stringResource(R.string.calendar_weekday_sat),
                            )
                            weekdays.forEach { weekday ->
                                Text(
                                    text = weekday,
                                    modifier = Modifier.weight(1f),
                                    color = colors.textSecondary,
                                    style = MaterialTheme.typography.labelMedium,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        // Each chunk of 7 dates is one grid row.
                        gridDays.chunked(7).forEach { week ->
                            Row(modifier = Modifier.fillMaxWidth().height(42.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                                week.forEach { date ->
                                    val inMonth = date.monthValue == displayedMonth.monthValue
                                    val selected = date == selectedDate
                                    // Days outside the displayed month or after today cannot be
                                    // tapped; days outside the month also show no number and,
                                    // unless selected, a transparent border.
                                    val enabled = inMonth && !date.isAfter(today)
                                    Box(
                                        modifier = Modifier
                                            .width(42.dp)
                                            .height(42.dp)
                                            .clip(RingRadius.pill)
                                            .border(
                                                if (selected) 2.dp else 1.dp,
                                                when {
                                                    selected -> colors.accentLight
                                                    enabled -> colors.borderWeak
                                                    else -> Color.Transparent
                                                },
                                                RingRadius.pill,
                                            )
                                            .dateNavigatorClickable(enabled) { onSelectDate(date) },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = if (inMonth) date.dayOfMonth.toString() else "",
                                            color = when {
                                                selected -> colors.accentLight
                                                enabled -> colors.textPrimary
                                                else -> colors.textTertiary
                                            },
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    HealthDatePeriod.WEEK -> {
                        // Recomputed only when displayedMonth changes.
                        val weeks = remember(displayedMonth) { weekStartsForMonth(displayedMonth) }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Three cells per row. weekStartsForMonth yields four to six weeks, so
                            // the last row may be short.
                            weeks.chunked(3).forEach { rowWeeks ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    rowWeeks.forEach { start ->
                                        val selected = start == selectedPeriodStart
                                        // A week is enabled if its Monday is on or before today,
                                        // so the current week can be picked even though it ends in
                                        // the future.
                                        val enabled = !start.isAfter(today)
                                        PickerPeriodCell(
                                            text = weekPickerLabel(start),
                                            selected = selected,
                                            enabled = enabled,
                                            onClick = { if (enabled) onSelectDate(start) },
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                    // Weighted spacers fill a short last row so each cell keeps a
                                    // third of the width; four weeks give rows of 3 and 1 plus 2
                                    // spacers.
                                    repeat(3 - rowWeeks.size) {
                                        Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                    HealthDatePeriod.MONTH -> {
                        // January to December of the displayed year, laid out as four rows of
                        // three.
                        val months = (1..12).map { LocalDate.of(displayedMonth.year, it, 1) }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            months.chunked(3).forEach { rowMonths ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    rowMonths.forEach { month ->
                                        val selected = month == selectedPeriodStart
                                        // Enabled up to and including today's month.
                                        val enabled = !month.withDayOfMonth(1).isAfter(today.withDayOfMonth(1))
                                        PickerPeriodCell(
                                            text = month.format(DateTimeFormatter.ofPattern("yy-MM", Locale.getDefault())),
                                            selected = selected,
                                            enabled = enabled,
                                            onClick = { if (enabled) onSelectDate(month) },
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                    repeat(3 - rowMonths.size) {
                                        Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 64dp rounded cell used by the week and month pickers. Text colour checks disabled first, then
 * selected, then normal; the border and background show only whether the cell is selected.
 */
@Composable
private fun PickerPeriodCell(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalRingColors.current
    Box(
        modifier = modifier
            .height(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(
                1.dp,
                if (selected) colors.accentLight else colors.borderWeak,
                RoundedCornerShape(12.dp),
            )
            .background(if (selected) colors.accentSoft else colors.surface2)
            .dateNavigatorClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = when {
                !enabled -> colors.textTertiary
                selected -> colors.accentLight
                else -> colors.textPrimary
            },
            style = MaterialTheme.typography.titleMedium,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Returns five dates at offsets −2 to 2. Day mode counts from the exact selected date, week and
 * month modes from its period start. A selected 15th in day mode gives the 13th to the 17th. In
 * month mode it gives the first of the month two months earlier through the first of the month two
 * months later.
 */
private fun visibleDates(period: HealthDatePeriod, selectedDate: LocalDate): List<LocalDate> {
    val start = period.periodStart(selectedDate)
    return (-2..2).map { offset ->
        when (period) {
            HealthDatePeriod.DAY -> selectedDate.plusDays(offset.toLong())
            HealthDatePeriod.WEEK -> start.plusWeeks(offset.toLong())
            HealthDatePeriod.MONTH -> start.plusMonths(offset.toLong())
        }
    }
}

/**
 * Maps a date to the first day of its period. Weeks start on Monday, so a Sunday maps back six
 * days and a Monday maps to itself.
 */
private fun HealthDatePeriod.periodStart(date: LocalDate): LocalDate = when (this) {
    HealthDatePeriod.DAY -> date
    HealthDatePeriod.WEEK -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    HealthDatePeriod.MONTH -> date.withDayOfMonth(1)
}

/**
 * Lists the Monday of every week that touches the month. It starts at the Monday on or before the
 * 1st, which may fall in the previous month, and steps a week at a time while the Monday is not
 * after the month's last day.
 */
private fun weekStartsForMonth(month: LocalDate): List<LocalDate> {
    val first = month.withDayOfMonth(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val last = month.withDayOfMonth(month.lengthOfMonth())
    return generateSequence(first) { it.plusWeeks(1L) }
        .takeWhile { !it.isAfter(last) }
        .toList()
}

/**
 * Builds a Monday-to-Sunday label: for each end, the month number, a fixed character and the
 * zero-padded day, joined by a dash. Month numbers are not padded. The end can fall in the next
 * month: a week starting on the 29th of a 31-day month ends on the 4th.
 */
private fun weekPickerLabel(start: LocalDate): String {
    val end = start.plusDays(6L)
    return "${start.monthValue}月${start.dayOfMonth.toString().padStart(2, '0')}–" +
        "${end.monthValue}月${end.dayOfMonth.toString().padStart(2, '0')}"
}

/**
 * One strip cell: the border and dot mark selection, the text colour marks disabled or selected
 * state, and the text depends on the period.
 */
@Composable
private fun DateRangeItem(
    period: HealthDatePeriod,
    date: LocalDate,
    selected: Boolean,
    enabled: Boolean,
    width: Dp,
    height: Dp,
    onClick: () -> Unit,
) {
    val colors = LocalRingColors.current
    Column(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(if (period == HealthDatePeriod.DAY) RoundedCornerShape(12.dp) else RoundedCornerShape(16.dp))
            .border(
                1.dp,
                if (selected) colors.accentLight else colors.borderWeak,
                if (period == HealthDatePeriod.DAY) RoundedCornerShape(12.dp) else RoundedCornerShape(16.dp),
            )
            .background(colors.surface2)
            .dateNavigatorClickable(enabled, onClick)
            .padding(horizontal = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The short weekday name follows the device's default locale.
        val weekday = date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
        val dateText = date.dayOfMonth.toString().padStart(2, '0')
        val lines = when (period) {
            HealthDatePeriod.DAY -> listOf(weekday, dateText)
            // The range runs from the Monday to the following Sunday, formatted MM/dd-MM/dd.
            HealthDatePeriod.WEEK -> listOf(
                date.format(DateTimeFormatter.ofPattern("MM/dd", Locale.getDefault())) +
                    "-" +
                    date.plusDays(6L).format(DateTimeFormatter.ofPattern("MM/dd", Locale.getDefault())),
            )
            HealthDatePeriod.MONTH -> listOf(date.format(DateTimeFormatter.ofPattern("yy-MM", Locale.getDefault())))
        }
        lines.forEachIndexed { index, line ->
            Text(
                text = line,
                color = when {
                    // Disabled wins over selected; in day mode the weekday line is muted below the
                    // date.
                    !enabled -> colors.textTertiary
                    selected -> colors.accentLight
                    index == 0 && period == HealthDatePeriod.DAY -> colors.textSecondary
                    else -> colors.textPrimary
                },
                style = if (period == HealthDatePeriod.DAY && index == 0) MaterialTheme.typography.labelMedium else MaterialTheme.typography.titleSmall,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
            )
            // The 2dp gap follows only the first line, which matters only in day mode, where there
            // are two lines.
            if (index == 0) Spacer(Modifier.height(2.dp))
        }
        Spacer(Modifier.height(3.dp))
        // The dot is always laid out and only filled when selected, so the cell contents do not
        // shift when the selection changes.
        Box(
            modifier = Modifier
                .width(5.dp)
                .height(5.dp)
                .clip(RoundedCornerShape(50))
                .background(if (selected) colors.accentLight else Color.Transparent),
        )
    }
}

/**
 * When disabled, the modifier comes back unchanged, so there is no click handler at all rather
 * than a disabled one.
 */
private fun Modifier.dateNavigatorClickable(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    return if (enabled) this.clickableWithoutRipple(onClick) else this
}

/**
 * Passes onClick to clickable and leaves its other parameters at their defaults.
 */
private fun Modifier.clickableWithoutRipple(onClick: () -> Unit): Modifier {
    return this.clickable(onClick = onClick)
}
