/*
 * Shows a summary of one recorded sport session, looked up by id. SportDetailScreen loads the
 * session from the app's sport repository inside a coroutine effect and holds it in two state
 * values: the session itself and a loaded flag. Those values choose between a spinner, a "--"
 * placeholder and the session content. SportDetailContent turns the session's raw fields into a
 * title, an icon, a time range and a list of metric tiles, which a two-column grid draws through
 * SportMetricCell. formatDuration supplies the hh:mm:ss text for the duration tile.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.AppTimeFormatter
import com.oblafen.ring.core.common.UnitFormatter
import com.oblafen.ring.data.local.entity.SportSessionEntity
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingColorScheme
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.textPrimary
import java.util.Locale

@Composable
fun SportDetailScreen(
    navController: NavHostController,
    sessionId: String
) {
    val context = LocalContext.current
    // Remembered so the application context is cast only once, not on every recomposition; the
    // repository is reached through it.
    val app = remember { context.applicationContext as RingApp }
    val scheme = LocalRingColors.current
    val timeFormatter = rememberAppTimeFormatter()
    val unitFormatter = rememberUnitFormatter()
    // Keyed on sessionId, so a new id resets the session to null and the flag below to false,
    // which brings the spinner back until the new lookup ends.
    val sessionState = remember(sessionId) {
        mutableStateOf<SportSessionEntity?>(null)
    }
    val loadedState = remember(sessionId) {
        mutableStateOf(false)
    }

    // Runs in a coroutine and restarts whenever sessionId changes. A blank id skips the repository
    // entirely and leaves the session null, so the screen shows "--".
    LaunchedEffect(sessionId) {
        sessionState.value = sessionId.takeIf { it.isNotBlank() }?.let { id ->
            app.sportRepository.getSession(id)
        }
        // Set only after the session value has been assigned, so the screen never shows "--" while
        // a lookup is still running.
        loadedState.value = true
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.bgMain),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            RingTopBar(
                title = stringResource(R.string.sport_summary_title),
                onBack = { navController.popBackStack() }
            )
            // Null before the lookup finishes shows the spinner; null after it shows "--".
            val session = sessionState.value
            if (session == null && !loadedState.value) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 48.dp),
                    color = scheme.accent
                )
            } else if (session == null) {
                Text(
                    text = "--",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 48.dp),
                    color = scheme.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // weight(1f) gives the content the height left below the top bar, and the grid's
                // own weight inside it depends on that bounded height.
                SportDetailContent(
                    session = session,
                    timeFormatter = timeFormatter,
                    unitFormatter = unitFormatter,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 22.dp, vertical = 18.dp)
                )
            }
        }
    }
}

@Composable
private fun SportDetailContent(
    session: SportSessionEntity,
    timeFormatter: AppTimeFormatter,
    unitFormatter: UnitFormatter,
    modifier: Modifier = Modifier
) {
    val scheme = LocalRingColors.current
    val sportType = session.sportType.toUiSportType()
    // The when has no else branch, so each SportType entry needs its own icon here and its own
    // title strings below.
    val icon = when (sportType) {
        SportType.WALK -> R.drawable.ic_walk_new
        SportType.RUN -> R.drawable.ic_run
        SportType.CYCLE -> R.drawable.ic_cycling
    }
    // Indoor versus outdoor comes from the raw type string, not from the mapped SportType. A value
    // such as "indoor_run" picks the indoor title, and any other value picks the outdoor one.
    val isIndoor = session.sportType.startsWith("indoor_")
    val title = stringResource(
        when (sportType) {
            SportType.WALK -> if (isIndoor) R.string.sport_indoor_walk else R.string.sport_outdoor_walk
            SportType.RUN -> if (isIndoor) R.string.sport_indoor_run else R.string.sport_outdoor_run
            SportType.CYCLE -> if (isIndoor) R.string.sport_indoor_cycle else R.string.sport_outdoor_cycle
        }
    )
    // Formatted to one fraction digit; the returned value and unit texts fill separate parts of
    // the distance tile.
    val distance = unitFormatter.formatDistanceMeters(session.distanceMeters.toDouble(), fractionDigits = 1)
    // For types without pace, this stays null, and the pace tile is then left out of the grid
    // entirely rather than shown empty.
    val pace = if (sportType.supportsPace()) {
        unitFormatter.formatSportPace(
            durationSeconds = session.durationSeconds,
            distanceMeters = session.distanceMeters.toDouble()
        )
    } else {
        null
    }
    val heartRateText = buildString {
        append(session.avgHeartRate?.toString() ?: "--")
    }
    // A range is shown only when both bounds exist. For example, min 62 and max 148 give "62-148",
    // while a missing bound gives "--".
    val hrRange = if (session.minHeartRate != null && session.maxHeartRate != null) {
        "${session.minHeartRate}-${session.maxHeartRate}"
    } else {
        "--"
    }
    // Without a recorded end time, derive it from start time plus duration.
    val endTime = session.endTime
        ?: (session.startTime + session.durationSeconds.coerceAtLeast(0) * 1000L)
    // Only the start carries the month and day; the end shows just the time of day.
    val timeRange = buildString {
        append(timeFormatter.formatMonthDayTime(session.startTime))
        append(" - ")
        append(timeFormatter.formatTime(endTime))
    }
    // The tile order here is the grid order, filled left to right, two per row: duration,
    // distance, calories, then pace and steps when they apply, then heart rate and heart-rate
    // range. That makes five to seven tiles.
    val metrics = buildList {
        add(
            SportDetailMetric(
                label = stringResource(R.string.sport_metric_duration),
                value = formatDuration(session.durationSeconds)
            )
        )
        add(
            SportDetailMetric(
                label = stringResource(R.string.sport_metric_distance),
                value = distance.valueText,
                unit = distance.unitText
            )
        )
        add(
            SportDetailMetric(
                label = stringResource(R.string.sport_metric_calories),
                value = session.caloriesKcal.toString(),
                unit = "kcal"
            )
        )
        pace?.let {
            add(
                SportDetailMetric(
                    label = stringResource(R.string.sport_metric_pace),
                    value = it.valueText,
                    unit = it.unitText
                )
            )
        }
        if (sportType.showsStepsInSport()) {
            add(
                SportDetailMetric(
                    label = stringResource(R.string.sport_metric_steps),
                    value = session.steps.toString()
                )
            )
        }
        // The heart-rate unit is attached even when the value is "--", so the tile keeps the same
        // shape either way.
        add(
            SportDetailMetric(
                label = stringResource(R.string.sport_metric_heart_rate),
                value = heartRateText,
                unit = stringResource(R.string.sport_metric_hr_unit)
            )
        )
        add(
            SportDetailMetric(
                label = stringResource(R.string.sport_metric_hr_range),
                value = hrRange,
                unit = stringResource(R.string.sport_metric_hr_unit)
            )
        )
    }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(92.dp)
        )
        Text(
            text = title,
            modifier = Modifier.padding(top = 12.dp, bottom = 18.dp),
            color = textPrimary,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = stringResource(R.string.sport_metric_time) + "  " + timeRange,
            modifier = Modifier.padding(bottom = 18.dp),
            color = scheme.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        // Fixed two columns. weight(1f) bounds the grid to the space left under the title and time
        // texts, so extra tiles scroll inside it instead of growing the column.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The metrics list is rebuilt on each composition of SportDetailContent, and the grid
            // redraws from that list.
            items(metrics) { metric ->
                SportMetricCell(metric, scheme)
            }
        }
    }
}

/**
 * One metric tile: the label above the value and its unit.
 */
@Composable
internal fun SportMetricCell(metric: SportDetailMetric, scheme: RingColorScheme) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(scheme.surface1)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(text = metric.label, color = scheme.textSecondary, style = MaterialTheme.typography.labelSmall)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(text = metric.value, color = scheme.textPrimary, style = MaterialTheme.typography.titleLarge)
            // An empty unit skips the unit text and its padding, so the value sits alone in the
            // tile.
            if (metric.unit.isNotEmpty()) {
                Text(
                    text = metric.unit,
                    modifier = Modifier.padding(start = 3.dp, bottom = 3.dp),
                    color = scheme.textTertiary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Always gives three two-digit fields separated by colons. Hours are not capped at 24, and
 * negative input is clamped to zero.
 */
internal fun formatDuration(seconds: Int): String {
    // Negative durations would otherwise print minus signs in each field; -10 becomes 00:00:00.
    val safeSeconds = seconds.coerceAtLeast(0)
    // Worked example: 3725 s gives 1 hour, then 125 s remain, which is 2 minutes and 5 seconds, so
    // the result is "01:02:05". 100000 s gives "27:46:40".
    val hours = safeSeconds / 3600
    val minutes = (safeSeconds % 3600) / 60
    val remainSeconds = safeSeconds % 60
    // Locale.ROOT keeps the digits and format independent of the device language.
    return String.format(
        Locale.ROOT,
        "%02d:%02d:%02d",
        hours,
        minutes,
        remainSeconds
    )
}
