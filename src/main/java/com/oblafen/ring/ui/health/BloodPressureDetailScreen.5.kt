package com.oblafen.ring.ui.health

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.BloodPressureDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodPressureEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary

// Collapsible card listing the records (day tab), daily summaries (week tab) or weekly
// summaries (month tab), newest first.
@Composable
private fun BloodPressureDetailList(
    selectedTab: BpDetailTab,
    records: List<BloodPressureEntity>,
    dailySummaries: List<BloodPressureDailySummaryEntity>,
    weeklySummaries: List<BloodPressureWeeklySummary>,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    val formatter = rememberAppTimeFormatter()
    val hrFormat = stringResource(R.string.bp_detail_hr_format)
    val maxFormat = stringResource(R.string.bp_detail_max_format)
    val minFormat = stringResource(R.string.bp_detail_min_format)
    val countFormat = stringResource(R.string.detail_count_format)
    val noStatisticsText = stringResource(R.string.detail_no_statistics)
    // Keys include the localized format strings and the formatter, so a locale or time-format
    // change rebuilds the rows; records alone would leave stale labels.
    val rows = remember(
        selectedTab,
        records,
        dailySummaries,
        weeklySummaries,
        hrFormat,
        maxFormat,
        minFormat,
        countFormat,
        noStatisticsText,
        formatter
    ) {
        when (selectedTab) {
            // Records are sorted by timestamp here regardless of their incoming order.
            BpDetailTab.DAY -> records.sortedByDescending { it.timestamp }.map { record ->
                BloodPressureDetailItem(
                    xTimestamp = record.timestamp,
                    xLabel = formatter.formatTime(record.timestamp),
                    systolic = record.systolic,
                    diastolic = record.diastolic,
                    sub = buildBloodPressureRecordSub(record, hrFormat)
                )
            }

            // dateKey is sorted as a string, so newest-first holds only while keys sort
            // lexicographically in date order. substring(5) drops the first five characters and
            // throws if a key is shorter than that.
            BpDetailTab.WEEK -> dailySummaries.sortedByDescending { it.dateKey }.map { summary ->
                BloodPressureDetailItem(
                    xTimestamp = bloodPressureDateKeyToNoon(summary.dateKey),
                    xLabel = summary.dateKey.substring(5),
                    systolic = summary.avgSystolic,
                    diastolic = summary.avgDiastolic,
                    // Non-positive extremes mean no measurement
                    sub = buildBloodPressureSummarySub(
                        maxSystolic = summary.maxSystolic.takeIf { it > 0 },
                        maxDiastolic = summary.maxDiastolic.takeIf { it > 0 },
                        minSystolic = summary.minSystolic.takeIf { it > 0 },
                        minDiastolic = summary.minDiastolic.takeIf { it > 0 },
                        count = summary.count,
                        maxFormat = maxFormat,
                        minFormat = minFormat,
                        countFormat = countFormat,
                        noStatisticsText = noStatisticsText
                    )
                )
            }

            // A week with no readings has null averages, which show as 0. Its extremes pass
            // through as null, unlike the week tab, which maps non-positive values to null.
            BpDetailTab.MONTH -> weeklySummaries.sortedByDescending { it.startTime }.map { summary ->
                BloodPressureDetailItem(
                    xTimestamp = summary.startTime,
                    xLabel = summary.label,
                    systolic = summary.avgSystolic ?: 0,
                    diastolic = summary.avgDiastolic ?: 0,
                    sub = buildBloodPressureSummarySub(
                        maxSystolic = summary.maxSystolic,
                        maxDiastolic = summary.maxDiastolic,
                        minSystolic = summary.minSystolic,
                        minDiastolic = summary.minDiastolic,
                        count = summary.count,
                        maxFormat = maxFormat,
                        minFormat = minFormat,
                        countFormat = countFormat,
                        noStatisticsText = noStatisticsText
                    )
                )
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .animateContentSize()
            .padding(14.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RingRadius.sm)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onToggle() }
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.detail_details),
                style = MaterialTheme.typography.titleSmall,
                color = textPrimary
            )
            Text(
                text = stringResource(if (expanded) R.string.detail_collapse else R.string.detail_expand),
                style = MaterialTheme.typography.labelSmall,
                color = textTertiary
            )
        }

        // Rows are built even while collapsed, so toggling only changes what is shown and never
        // re-sorts.
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            // An empty list still shows a message, so the expanded card never appears blank.
            if (rows.isEmpty()) {
                Text(
                    text = stringResource(R.string.detail_no_data),
                    style = MaterialTheme.typography.labelMedium,
                    color = textTertiary
                )
            } else {
                rows.forEachIndexed { index, row ->
                    BloodPressureDetailListRow(row)
                    // Spacers go only between rows, so there is no trailing gap after the last
                    // one.
                    if (index != rows.lastIndex) {
                        Spacer(Modifier.height(14.dp))
                    }
                }
            }
        }
    }
}
