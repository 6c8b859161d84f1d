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
import com.oblafen.ring.data.local.entity.HrvDailySummaryEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.DividerThin
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.Surface2
import com.oblafen.ring.ui.theme.TextPrimary
import com.oblafen.ring.ui.theme.TextTertiary

@Composable
private fun HrvDetailList(
    selectedTab: HrvDetailTab,
    records: List<HrvEntity>,
    dailySummaries: List<HrvDailySummaryEntity>,
    weeklySummaries: List<HrvWeeklySummary>,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    val formatter = rememberAppTimeFormatter()
    // Strings are resolved here because stringResource cannot be called inside remember; passing
    // them as keys rebuilds the list when they change.
    val maxFmt = stringResource(R.string.health_stat_max_format)
    val minFmt = stringResource(R.string.health_stat_min_format)
    val countFmt = stringResource(R.string.detail_count_format)
    val noStat = stringResource(R.string.detail_no_statistics)

    // Newest entries first for every tab
    val items = remember(selectedTab, records, dailySummaries, weeklySummaries, maxFmt, minFmt, countFmt, noStat, formatter) {
        when (selectedTab) {
            HrvDetailTab.DAY -> records.sortedByDescending { it.timestamp }.map {
                // CVRR is shown only when it is present and positive; otherwise the sub line is
                // empty.
                HrvDetailItem(timestamp = it.timestamp, label = formatter.formatTime(it.timestamp), value = it.hrvValue, sub = it.cvrrValue?.takeIf { v -> v > 0 }?.let { cv -> "CVRR $cv" } ?: "")
            }
            HrvDetailTab.WEEK -> dailySummaries.sortedByDescending { it.dateKey }.map {
                // Zero max/min values count as absent. substring(5) drops the first five
                // characters, so a dateKey shorter than five characters throws. Keys are sorted as
                // strings.
                HrvDetailItem(timestamp = hrvDateKeyToNoon(it.dateKey), label = it.dateKey.substring(5), value = it.avgHrv, sub = buildHrvSummarySub(it.maxHrv.takeIf { v -> v > 0 }, it.minHrv.takeIf { v -> v > 0 }, it.count, maxFmt, minFmt, countFmt, noStat))
            }
            HrvDetailTab.MONTH -> weeklySummaries.sortedByDescending { it.startTime }.map {
                // A missing weekly average is shown as 0.
                HrvDetailItem(timestamp = it.startTime, label = it.label, value = it.avgHrv ?: 0, sub = buildHrvSummarySub(it.maxHrv, it.minHrv, it.count, maxFmt, minFmt, countFmt, noStat))
            }
        }
    }

    // Remembered so the source survives recomposition. Passing a null indication means the header
    // shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, DividerThin, RingRadius.lg)
            .background(Surface2)
            .animateContentSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The whole header row is the tap target, not just the expand/collapse label.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RingRadius.sm)
                .clickable(interactionSource = interaction, indication = null, onClick = { onToggle() }),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.detail_details), style = MaterialTheme.typography.titleSmall, color = TextPrimary)
            Text(
                stringResource(if (expanded) R.string.detail_collapse else R.string.detail_expand),
                style = MaterialTheme.typography.labelSmall,
                color = TextTertiary
            )
        }
        // Rows are composed only when expanded; animateContentSize on the column animates the
        // height change.
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            if (items.isEmpty()) {
                Text(stringResource(R.string.detail_no_data), style = MaterialTheme.typography.labelMedium, color = TextTertiary)
            } else {
                items.forEachIndexed { idx, it ->
                    HrvDetailListRow(item = it)
                    // The gap goes between rows only, with none after the last row.
                    if (idx != items.lastIndex) Spacer(Modifier.height(14.dp))
                }
            }
        }
    }
}
