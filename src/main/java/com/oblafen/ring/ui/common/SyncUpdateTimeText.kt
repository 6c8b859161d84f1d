/*
 * Turns a last-sync timestamp into a relative label: never, just now, minutes ago, or a clock time
 * marked as today, yesterday or a month-day date, using the app's date provider and time
 * formatter.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.oblafen.ring.R
import com.oblafen.ring.RingApp

@Composable
fun syncUpdateTimeText(
    lastUpdateAt: Long?,
    nowEpochMillis: Long = System.currentTimeMillis(),
): String {
    val context = LocalContext.current
    val app = remember { context.applicationContext as RingApp }
    // Read as lifecycle-aware state, so the label is recomposed when the current date key changes,
    // such as after midnight.
    val today by app.appDateProvider.currentDateKey.collectAsStateWithLifecycle()
    val timeFormatter = rememberAppTimeFormatter()
    if (lastUpdateAt == null || lastUpdateAt <= 0L) {
        return stringResource(R.string.sync_update_never)
    }
    // Clamped at zero, so a timestamp ahead of now reads as just now; for example, 150,000 ms
    // elapsed gives 2 minutes ago through integer division.
    val elapsed = (nowEpochMillis - lastUpdateAt).coerceAtLeast(0L)
    if (elapsed < 60_000L) {
        return stringResource(R.string.sync_update_just_now)
    }
    if (elapsed < 60 * 60_000L) {
        return stringResource(R.string.sync_update_minutes_ago, elapsed / 60_000L)
    }
    val updateDate = app.appDateProvider.dateKeyOf(lastUpdateAt)
    return when {
        updateDate == today -> stringResource(R.string.sync_update_at_time, timeFormatter.formatTime(lastUpdateAt))
        updateDate == today.plusDays(-1) -> stringResource(R.string.sync_update_yesterday_at, timeFormatter.formatTime(lastUpdateAt))
        else -> stringResource(R.string.sync_update_at_time, timeFormatter.formatMonthDayTime(lastUpdateAt))
    }
}
