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
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters

@Composable
private fun BloodOxygenDetailListRow(item: BloodOxygenDetailItem)
{
    Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight lets the title take the spare width, so the value stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                    text = item.title,
                    color = textPrimary,
                    style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(3.dp))
            // A blank sub is skipped, but the spacer above it is kept.
            if (item.sub.isNotBlank()) {
                Text(
                        text = item.sub,
                        color = textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                    text = if (item.value > 0) item.value.toString() else "--",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.width(3.dp))
            Text(
                    text = "%",
                    color = textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(bottom = 3.dp),
            )
        }
    }
}

// Keeps one record per timestamp: the most recently updated, then created, then highest local id.
private fun List<BloodOxygenEntity>.deduplicateBloodOxygenRecords(): List<BloodOxygenEntity>
{
    // Groups are never empty, so maxWith cannot throw. Output keeps the first-seen order of each
    // timestamp and is not sorted.
    return this.groupBy { it.timestamp }
            .map { (_, group) ->
                group.maxWith(
                        compareBy<BloodOxygenEntity> { it.updatedAt }
                                .thenBy { it.createdAt }
                                .thenBy { it.localId }
                )
            }
}

private fun buildBloodOxygenDateRange(
        selectedDateKey: DateKey,
        selectedTab: BoDetailTab,
        startOfDay: (DateKey) -> Long,
        endOfDay: (DateKey) -> Long,
): BloodOxygenDateRange
{
    val selectedDate = selectedDateKey.toLocalDate()
    val rangeStartDateKey = when (selectedTab) {
        BoDetailTab.DAY -> selectedDateKey
        // Weeks start on Monday: a Wednesday moves back two days, and a Monday stays put.
        BoDetailTab.WEEK -> DateKey.fromLocalDate(
                selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        )
        BoDetailTab.MONTH -> DateKey.fromLocalDate(selectedDate.withDayOfMonth(1))
    }
    val rangeEndDateKey = when (selectedTab) {
        BoDetailTab.DAY -> selectedDateKey
        BoDetailTab.WEEK -> rangeStartDateKey.plusDays(6)
        // lengthOfMonth handles short and leap months, e.g. February in a leap year ends on the
        // 29th.
        BoDetailTab.MONTH -> DateKey.fromLocalDate(
                selectedDate.withDayOfMonth(selectedDate.lengthOfMonth())
        )
    }
    // This is the day after the last day, e.g. a week of Mon 6th–Sun 12th gives 13th.
    val rangeEndExclusiveDateKey = rangeEndDateKey.plusDays(1)

    // endMillis comes from the inclusive last day, not from the exclusive key.
    return BloodOxygenDateRange(
            rangeStartDateKey = rangeStartDateKey,
            rangeEndDateKey = rangeEndDateKey,
            rangeEndExclusiveDateKey = rangeEndExclusiveDateKey,
            startMillis = startOfDay(rangeStartDateKey),
            endMillis = endOfDay(rangeEndDateKey),
    )
}
