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
import com.oblafen.ring.data.local.entity.BloodOxygenDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary

/**
 * Collapsible details card whose rows come from raw readings, daily summaries or weekly summaries,
 * depending on the tab.
 */
@Composable
private fun BloodOxygenDetailList(
    tab: BoDetailTab,
    records: List<BloodOxygenEntity>,
    dailySummaries: List<BloodOxygenDailySummaryEntity>,
    weeklySummaries: List<BloodOxygenWeeklySummary>,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val formatter = rememberAppTimeFormatter()
    // Strings are read here because stringResource is composable and cannot be called inside the
    // remember block below.
    val maxFormat = stringResource(R.string.health_stat_max_format)
    val minFormat = stringResource(R.string.health_stat_min_format)
    val countFormat = stringResource(R.string.detail_count_format)
    val noStatistics = stringResource(R.string.detail_no_statistics)
    val details = stringResource(R.string.detail_details)
    val collapse = stringResource(R.string.detail_collapse)
    val expand = stringResource(R.string.detail_expand)
    val noData = stringResource(R.string.detail_no_data)
    // Every input the items are built from is a key, including the format strings and formatter,
    // so a tab, data or locale change rebuilds the list.
    val detailItems = remember(tab, records, dailySummaries, weeklySummaries, maxFormat, minFormat, countFormat, noStatistics, formatter) {
        when (tab) {
            // Raw readings are deduplicated before sorting newest first; single readings have no
            // sub text.
            BoDetailTab.DAY -> deduplicateBloodOxygenRecords(records)
                .sortedByDescending { it.timestamp }
                .map { BloodOxygenDetailItem(it.timestamp, formatter.formatTime(it.timestamp), it.spo2, "") }

            BoDetailTab.WEEK -> dailySummaries
                .sortedByDescending { it.dateKey }
                .map {
                    // Daily rows are keyed at noon of their date key; max and min of zero or less
                    // count as absent and are passed on as null.
                    BloodOxygenDetailItem(
                        bloodOxygenDateKeyToNoon(it.dateKey),
                        // Drops the year part of the date key
                        it.dateKey.substring(5),
                        it.avgSpo2,
                        buildBloodOxygenSummarySub(
                            maxSpo2 = it.maxSpo2.takeIf { value -> value > 0 },
                            minSpo2 = it.minSpo2.takeIf { value -> value > 0 },
                            count = it.count,
                            maxFormat = maxFormat,
                            minFormat = minFormat,
                            countFormat = countFormat,
                            noStatistics = noStatistics,
                        ),
                    )
                }

            // Weekly rows show 0 when the average is null, while null max and min pass through
            // unchanged.
            BoDetailTab.MONTH -> weeklySummaries
                .sortedByDescending { it.startTime }
                .map {
                    BloodOxygenDetailItem(
                        it.startTime,
                        it.label,
                        it.avgSpo2 ?: 0,
                        buildBloodOxygenSummarySub(
                            maxSpo2 = it.maxSpo2,
                            minSpo2 = it.minSpo2,
                            count = it.count,
                            maxFormat = maxFormat,
                            minFormat = minFormat,
                            countFormat = countFormat,
                            noStatistics = noStatistics,
                        ),
                    )
                }
        }
    }
    // animateContentSize animates the height change when the list is expanded or collapsed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .animateContentSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no indication, tapping the header toggles the list without a ripple.
        val interaction = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RingRadius.sm)
                .clickable(interactionSource = interaction, indication = null, onClick = { onToggle() }),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = details,
                style = MaterialTheme.typography.titleSmall,
                color = textPrimary,
            )
            Text(
                text = if (expanded) collapse else expand,
                style = MaterialTheme.typography.labelSmall,
                color = textTertiary,
            )
        }
        if (expanded) {
            Spacer(modifier = Modifier.height(10.dp))
            // The no-data text shows only while expanded, so a collapsed card looks the same
            // whether or not there are rows.
            if (detailItems.isEmpty()) {
                Text(
                    text = noData,
                    style = MaterialTheme.typography.labelMedium,
                    color = textTertiary,
                )
            } else {
                detailItems.forEachIndexed { index, item ->
                    BloodOxygenDetailListRow(item)
                    // Spacing goes only between rows, never after the last one.
                    if (index != detailItems.lastIndex) Spacer(modifier = Modifier.height(14.dp))
                }
            }
        }
    }
}
