/*
 * Shows the current month's sport sessions for the signed-in user and one device as a date-grouped
 * list with type filter chips and a monthly summary card. SportHistoryScreen gets the user and
 * device id from MainViewModel when one is passed, or else from RingApp's repositories. It turns
 * the current date key into an epoch-millis range for the month and observes the session entities
 * in that range. The entities are sorted newest first, mapped to SportRecord, filtered by the
 * selected tab and grouped by local day for the LazyColumn. The summary is computed from the
 * unfiltered records. The other composables draw the starry background, the chips, the summary
 * cells and one card per record.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.AppTimeFormatter
import com.oblafen.ring.core.common.UnitFormatter
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.common.rememberUnitFormatter
import com.oblafen.ring.ui.theme.Gold
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.TextPrimary
import com.oblafen.ring.ui.theme.TextTertiary
import com.oblafen.ring.R
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.flowOf

@Composable
fun SportHistoryScreen(
    navController: NavHostController,
    mainViewModel: MainViewModel? = null,
) {
    val context = LocalContext.current
    // The cast needs the application object to be a RingApp and throws ClassCastException
    // otherwise; it is remembered so the cast runs once per composition.
    val app = remember { context.applicationContext as RingApp }
    val appTimeFormatter = rememberAppTimeFormatter()
    val unitFormatter = rememberUnitFormatter()
    // Takes the user flow from the view model when one is passed, and the repository's current
    // user otherwise. Both start at null, so the list stays empty until a user is emitted.
    val user by mainViewModel?.user?.collectAsStateWithLifecycle(initialValue = null) ?: app.userRepository.currentUser.collectAsStateWithLifecycle(initialValue = null)
    val currentDateKey by app.appDateProvider.currentDateKey.collectAsStateWithLifecycle(LocalLifecycleOwner.current.lifecycle)
    val settings by app.userSettingsProvider.settings.collectAsStateWithLifecycle(LocalLifecycleOwner.current.lifecycle)
    // The tab index matches the order of tabs below (0 all, 1 walk, 2 run, 3 cycle) and the when
    // in filteredRecords; the two must stay in step.
    var selectedTab by remember { mutableIntStateOf(0) }
    val tabs = listOf(
        stringResource(R.string.sport_filter_all),
        stringResource(R.string.sport_type_walk),
        stringResource(R.string.sport_type_run),
        stringResource(R.string.sport_type_cycle),
    )
    val currentDate = currentDateKey.toLocalDate()
    // The month bounds are recomputed only when the date key changes. For a day in a 30-day month
    // they are day 1 and day 30 of that month.
    val monthStart = remember(currentDateKey) { DateKey.fromLocalDate(currentDate.withDayOfMonth(1)) }
    val monthEnd = remember(currentDateKey) { DateKey.fromLocalDate(currentDate.withDayOfMonth(currentDate.lengthOfMonth())) }
    // Keyed on the timezone id as well as the month, so a timezone change in settings runs the
    // conversion again even when the month is the same.
    val startAtMillis = remember(monthStart, settings.timezoneId) { app.appDateProvider.startOfDay(monthStart) }
    val endAtMillis = remember(monthEnd, settings.timezoneId) { app.appDateProvider.endOfDay(monthEnd) }
    val appZone = remember(settings.timezoneId) { app.userSettingsProvider.currentZoneId() }
    val monthLabel = stringResource(R.string.sport_date_ym_format, currentDate.year, currentDate.monthValue)
    // Without a view model, produceState restarts whenever the user id changes. It waits until a
    // user exists, then uses the auto-connect target's resolved id, falling back to
    // "default_device" when there is no target. Until then deviceId stays null and no query runs.
    val deviceId by mainViewModel?.deviceId?.collectAsStateWithLifecycle(initialValue = null) ?: produceState<String?>(initialValue = null, user?.userId) {
        val currentUser = user ?: return@produceState
        val bonded = app.deviceRepository.getAutoConnectTarget(currentUser.userId)
        value = bonded?.resolvedDeviceId ?: "default_device"
    }
    val userId = user?.userId
    // Logs the query inputs only once both ids are known. Its keys make it log again whenever any
    // input of the range or the identity changes. The device id is masked before logging.
    LaunchedEffect(userId, deviceId, currentDateKey, monthStart, monthEnd, startAtMillis, endAtMillis) {
        if (userId != null && deviceId != null) {
            AppLogger.d(
                "SportHistoryScreen",
                "sport history query: currentDate=$currentDateKey, monthStart=$monthStart, monthEnd=$monthEnd, " +
                        "startTime=$startAtMillis, endTime=$endAtMillis, user=$userId, " +
                        "device=${AppLogger.maskMac(deviceId ?: "")}"
            )
        }
    }
    // The flow is remembered under the query inputs, so collection only resubscribes when one of
    // them changes. Without a user or a device it emits a single empty list instead of querying.
    val entities by remember(userId, deviceId, startAtMillis, endAtMillis) {
        val currentDeviceId = deviceId
        if (userId != null && currentDeviceId != null) {
            app.sportRepository.observeSessions(userId, currentDeviceId, startAtMillis, endAtMillis)
        } else {
            flowOf(emptyList())
        }
    }.collectAsStateWithLifecycle(initialValue = emptyList(), lifecycle = LocalLifecycleOwner.current.lifecycle)
    // Sorting by startTime descending puts the newest session first. groupRecordsByDate keeps this
    // order, so both days and records within a day run newest first.
    val records by remember(entities) {
        derivedStateOf {
            entities.sortedByDescending { it.startTime }.map { it.toSportRecord() }
        }
    }
    // Tab 0 passes everything through. An index outside 1 to 3 gives a null type, which no record
    // matches, so the list is empty.
    val filteredRecords = remember(selectedTab, records) {
        if (selectedTab == 0) records else {
            val type = when (selectedTab) {
                1 -> SportType.WALK
                2 -> SportType.RUN
                3 -> SportType.CYCLE
                else -> null
            }
            records.filter { it.sportType == type }
        }
    }
    // Sunday-first order, which the index dayOfWeek.value % 7 in groupRecordsByDate relies on.
    val weekdayLabels = listOf(
        stringResource(R.string.sport_week_sun),
        stringResource(R.string.sport_week_mon),
        stringResource(R.string.sport_week_tue),
        stringResource(R.string.sport_week_wed),
        stringResource(R.string.sport_week_thu),
        stringResource(R.string.sport_week_fri),
        stringResource(R.string.sport_week_sat),
    )
    val dateWeekdayFormat = stringResource(R.string.sport_date_weekday_format)
    val groupedRecords = remember(filteredRecords, weekdayLabels, dateWeekdayFormat, appZone) {
        groupRecordsByDate(filteredRecords, weekdayLabels, dateWeekdayFormat, appZone)
    }
    // Built from records rather than filteredRecords, so the card always totals every type for the
    // month, whichever tab is selected.
    val (totalCount, totalDuration, totalCalories) = remember(records) { calculateMonthSummary(records) }

    Box(modifier = Modifier.fillMaxSize()) {
        StarryBackground()

        Column(modifier = Modifier.fillMaxSize()) {
            RingTopBar(
                stringResource(R.string.sport_records),
                { navController.popBackStack() },
            )

            Spacer(Modifier.height(14.dp))

            // Month picker row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    modifier = Modifier.clickable { },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(text = monthLabel, color = TextPrimary, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(4.dp))
                    Image(
                        painter = painterResource(R.drawable.ic_back),
                        contentDescription = null,
                        modifier = Modifier
                            .size(12.dp)
                            .rotate(90f),
                        colorFilter = ColorFilter.tint(TextPrimary),
                    )
                }
                Box(
                    modifier = Modifier.size(28.dp),
                )
            }

            Spacer(Modifier.height(12.dp))

            // Stats summary card
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .clip(RingRadius.md)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Gold.copy(alpha = 0.15f),
                                Gold.copy(alpha = 0.05f),
                            ),
                        ),
                    )
                    .padding(16.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    SummaryItem(label = stringResource(R.string.sport_stat_count), value = totalCount.toString(), unit = stringResource(R.string.sport_stat_count_unit), isGold = true)
                    // totalDuration is already a string of hours with one decimal, made by
                    // calculateMonthSummary.
                    SummaryItem(label = stringResource(R.string.sport_stat_duration), value = totalDuration, unit = "h")
                    SummaryItem(label = stringResource(R.string.sport_stat_calories), value = totalCalories.toString(), unit = "kcal")
                }
            }

            Spacer(Modifier.height(10.dp))

            // Filter row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                tabs.forEachIndexed { index, tab ->
                    TypeFilterChip(
                        label = tab,
                        selected = index == selectedTab,
                        onClick = { selectedTab = index },
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // Records list
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(start = 22.dp, end = 22.dp, top = 0.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Emits one lazy item per day group, containing its date label followed by that
                // day's cards.
                items(groupedRecords) { group ->
                    Text(
                        text = group.dateLabel,
                    )
                    group.records.forEach { record ->
                        SportRecordItem(
                            record = record,
                            currentDateKey = currentDateKey,
                            zoneId = appZone,
                            timeFormatter = appTimeFormatter,
                            unitFormatter = unitFormatter,
                            onClick = OpenSportDetailAction(navController, record),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun StarryBackground() {
    val colors = LocalRingColors.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(colors.bgMain, colors.surface1),
                ),
            ),
    ) {
        // Each star is x dp, y dp and alpha from the top-left corner; positions do not scale with
        // the canvas size. Alpha above 0.4 draws a 2px radius, otherwise 1.5px. So (160, 70, 0.6)
        // is 2px and (90, 180, 0.4) is 1.5px.
        val stars = listOf(
            Triple(35f, 100f, 0.5f), Triple(90f, 180f, 0.4f), Triple(160f, 70f, 0.6f),
            Triple(240f, 130f, 0.3f), Triple(310f, 90f, 0.4f), Triple(50f, 300f, 0.2f),
            Triple(130f, 250f, 0.3f), Triple(220f, 320f, 0.3f), Triple(300f, 280f, 0.3f),
            Triple(70f, 450f, 0.2f), Triple(180f, 500f, 0.2f), Triple(280f, 480f, 0.2f),
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            stars.forEach { (x, y, alpha) ->
                drawCircle(color = Gold.copy(alpha = alpha), radius = if (alpha > 0.4f) 2f else 1.5f, center = Offset(x.dp.toPx(), y.dp.toPx()))
            }
            // Two faint white points are drawn after the gold stars, so they sit on top of them.
            drawCircle(color = Color.White.copy(alpha = 0.2f), radius = 1f, center = Offset(110.dp.toPx(), 50.dp.toPx()))
            drawCircle(color = Color.White.copy(alpha = 0.3f), radius = 1.2f, center = Offset(270.dp.toPx(), 30.dp.toPx()))
        }
    }
}

@Composable
fun MoreFilterIcon() {
    // Four bars 1.5px tall, 4px apart, with widths falling by 3px (12, 9, 6, 3). They are given in
    // raw pixels, not dp, so on dense screens the drawing fills only part of the 16dp canvas.
    Canvas(modifier = Modifier.size(16.dp)) {
        val gold = Gold
        // Filter lines
        drawRect(color = gold, topLeft = Offset(0f, 1f), size = Size(12f, 1.5f))
        drawRect(color = gold, topLeft = Offset(0f, 5f), size = Size(9f, 1.5f))
        drawRect(color = gold, topLeft = Offset(0f, 9f), size = Size(6f, 1.5f))
        drawRect(color = gold, topLeft = Offset(0f, 13f), size = Size(3f, 1.5f))
        // Dot at end
        drawCircle(color = gold, radius = 2f, center = Offset(1f, 1f))
    }
}

@Composable
fun TypeFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val gold = Gold
    // clip comes before background so the tint takes the pill shape. padding comes after clickable
    // so the padded area also receives taps.
    Box(
        modifier = Modifier
            .clip(RingRadius.pill)
            .background(if (selected) gold.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) gold else TextTertiary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
fun SummaryItem(label: String, value: String, unit: String, isGold: Boolean = false) {
    // The value and its unit are bottom-aligned in the row, and the unit gets 2dp of bottom
    // padding. isGold switches only the value's colour.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            modifier = Modifier.padding(bottom = 4.dp),
            color = TextTertiary,
            style = MaterialTheme.typography.labelSmall,
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = if (isGold) Gold else TextPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = unit,
                modifier = Modifier.padding(start = 2.dp, bottom = 2.dp),
                color = TextTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
fun SportRecordItem(
    record: SportRecord,
    currentDateKey: DateKey? = null,
    zoneId: ZoneId = ZoneId.systemDefault(),
    timeFormatter: AppTimeFormatter,
    unitFormatter: UnitFormatter,
    onClick: (() -> Unit)? = null,
) {
    // Converts the start time to a zoned date-time in the app zone, so the same-day check below
    // uses that zone rather than the device default.
    val startLocalDate = remember(record.startTime, zoneId) { Instant.ofEpochMilli(record.startTime).atZone(zoneId) }
    // Shows only the time for a session that began on the current date key, and month, day and
    // time otherwise. With a null currentDateKey it always takes the longer form.
    val timeDisplay = if (currentDateKey != null && DateKey.fromLocalDate(startLocalDate.toLocalDate()) == currentDateKey) {
        timeFormatter.formatTime(record.startTime)
    } else {
        timeFormatter.formatMonthDayTime(record.startTime)
    }
    val sportTypeLabel = when (record.sportType) {
        SportType.WALK -> stringResource(R.string.sport_type_walk)
        SportType.RUN -> stringResource(R.string.sport_type_run)
        SportType.CYCLE -> stringResource(R.string.sport_type_cycle)
    }
    val outdoorLabel = if (record.isOutdoor) stringResource(R.string.sport_outdoor) else stringResource(R.string.sport_indoor)
    // The indoor/outdoor label and the type label are joined with no separator, so the string
    // resources must read correctly side by side.
    val title = "$outdoorLabel$sportTypeLabel"
    val distanceValue = unitFormatter.formatDistanceMeters(record.distanceMeters.toDouble(), 1)
    // Pace is computed only for types whose supportsPace() is true. For the rest paceValue is null
    // and its Text is skipped.
    val paceValue = if (record.sportType.supportsPace()) {
        unitFormatter.formatSportPace(record.durationSeconds, record.distanceMeters.toDouble())
    } else {
        null
    }
    val gold = Gold

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(Color.White.copy(alpha = 0.05f))
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RingRadius.md)
                    .background(
                        Brush.linearGradient(
                            listOf(gold.copy(alpha = 0.25f), gold.copy(alpha = 0.08f)),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The when has no else, which compiles only because it covers every SportType.
                // Adding a type means adding a branch here and in the label when above.
                val iconRes = when (record.sportType) {
                    SportType.WALK -> R.drawable.ic_walk_new
                    SportType.RUN -> R.drawable.ic_run
                    SportType.CYCLE -> R.drawable.ic_cycling
                }
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    colorFilter = ColorFilter.tint(gold),
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        color = TextPrimary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = timeDisplay,
                        color = TextTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.height(2.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.sport_duration_format, record.durationMinutes),
                        color = TextTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = stringResource(R.string.measure_value_with_unit, distanceValue.valueText, distanceValue.unitText),
                        color = TextTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    if (paceValue != null) {
                        // Value and unit are joined directly, while distance goes through a format
                        // resource.
                        Text(text = paceValue.valueText + paceValue.unitText, color = TextTertiary, style = MaterialTheme.typography.labelSmall)
                    }
                    // The step count is shown only for types where showsStepsInSport() is true.
                    if (record.sportType.showsStepsInSport()) {
                        Text(
                            text = stringResource(R.string.sport_steps_format, record.steps),
                            color = TextTertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Calories are shown in gold with a literal "kcal" suffix, not a string
                    // resource.
                    Text(text = "${record.calories}kcal", color = Gold, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

private fun groupRecordsByDate(
    records: List<SportRecord>,
    dayNames: List<String>,
    dateFormat: String,
    zoneId: ZoneId,
): List<SportRecordGroup> {
    // A LinkedHashMap keeps keys in the order they were first seen, so the groups follow the order
    // of the input list.
    val map = LinkedHashMap<String, MutableList<SportRecord>>()
    for (record in records) {
        val zdt = Instant.ofEpochMilli(record.startTime).atZone(zoneId)
        // Day names start with Sunday, so Sunday (7) maps to index 0
        val dayName = dayNames[zdt.dayOfWeek.value % 7]
        // The key is the displayed label built from month, day and weekday name, so dateFormat
        // must take these three arguments in that order. Within one month's range each day gets
        // exactly one key.
        val key = String.format(dateFormat, zdt.monthValue, zdt.dayOfMonth, dayName)
        map.getOrPut(key) { mutableListOf() }.add(record)
    }
    // Each map entry becomes one group, holding the day label and its records in input order.
    return map.map { SportRecordGroup(it.key, it.value) }
}

/**
 * Minutes are summed as Int and divided by 60f. For example 45 + 50 = 95 minutes gives 1.583,
 * which is shown as "1.6". String.format uses the default locale, so the decimal separator follows
 * it. An empty list gives 0, "0.0", 0.
 */
private fun calculateMonthSummary(records: List<SportRecord>): Triple<Int, String, Int> {
    val totalHours = records.sumOf { it.durationMinutes } / 60f
    val totalCalories = records.sumOf { it.calories }
    return Triple(records.size, String.format("%.1f", totalHours), totalCalories)
}
