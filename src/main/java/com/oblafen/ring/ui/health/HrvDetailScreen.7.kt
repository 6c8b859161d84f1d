package com.oblafen.ring.ui.health

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import java.util.Calendar

@Composable
private fun HrvDetailListRow(item: HrvDetailItem) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = textPrimary, style = MaterialTheme.typography.bodySmall)
            // The spacer goes only with a subtitle, so title-only rows have no trailing gap.
            if (item.sub.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(item.sub, color = textTertiary, style = MaterialTheme.typography.labelSmall)
            }
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // A zero or negative value shows as "--".
            Text(
                text = if (item.value > 0) "${item.value}" else "--",
                color = textPrimary,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(modifier = Modifier.width(3.dp))
            Text(
                text = "ms",
                color = textTertiary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 3.dp)
            )
        }
    }
}

// Groups daily summaries by the Monday that starts their week and builds one summary per week.
private fun aggregateHrvWeeklySummaries(
    dailySummaries: List<HrvDailySummaryEntity>
): List<HrvWeeklySummary> {
    if (dailySummaries.isEmpty()) return emptyList()
    return dailySummaries
        .groupBy { row ->
            val calendar = Calendar.getInstance().apply {
                timeInMillis = hrvDateKeyToNoon(row.dateKey)
                // firstDayOfWeek must be set before DAY_OF_WEEK; otherwise, under a Sunday-first
                // locale, a Sunday moves forward to the next Monday instead of back to its own
                // week's Monday.
                firstDayOfWeek = Calendar.MONDAY
                set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The key is that Monday's local midnight in millis, so toSortedMap puts weeks oldest
            // first.
            calendar.timeInMillis
        }
        .toSortedMap()
        .map { (weekStartAt, rows) ->
            val sorted = rows.sortedBy { it.dateKey }
            // Days with missing or non-positive HRV are left out of the average, and each day
            // counts by its sample count (at least 1). For example, days (50 ms, 2) and (60 ms, 1)
            // give 160 / 3 = 53.
            HrvWeeklySummary(
                weekStartAt = weekStartAt,
                weekEndAt = weekStartAt + 7L * HRV_DAY_MS,
                label = buildHrvWeekLabel(sorted.first().dateKey, sorted.last().dateKey),
                avgHrv = weightedHrvAverage(
                    sorted.mapNotNull { row ->
                        row.avgHrv?.takeIf { it > 0 }?.let { it to row.count.coerceAtLeast(1) }
                    }
                ),
                maxHrv = sorted.mapNotNull { row -> row.maxHrv?.takeIf { value -> value > 0 } }.maxOrNull(),
                minHrv = sorted.mapNotNull { row -> row.minHrv?.takeIf { value -> value > 0 } }.minOrNull(),
                count = sorted.sumOf { it.count }
            )
        }
}

// Average of (value, weight) pairs; null when the total weight is not positive.
private fun weightedHrvAverage(values: List<Pair<Int, Int>>): Int? {
    val totalWeight = values.sumOf { it.second }
    if (totalWeight <= 0) return null
    // Truncates toward zero, so 53.33 becomes 53.
    return (values.sumOf { (value, count) -> value * count }.toFloat() / totalWeight).toInt()
}

private const val HRV_DAY_MS = 24L * 60L * 60L * 1000L
