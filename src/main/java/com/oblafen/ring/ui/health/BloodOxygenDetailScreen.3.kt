package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary

// Hero card with the SpO2 range on the left and the latest reading (day view)
// or the latest daily average (multi-day view) on the right.
@Composable
fun BoHeroCard(
    records: List<BloodOxygenEntity>,
    summaries: List<BloodOxygenDailySummaryEntity> = emptyList(),
    isDayView: Boolean = true
) {
    // Resources are read before the branch so both format strings are available whichever view is
    // shown.
    val latestFormat = stringResource(R.string.detail_latest_format)
    val avgFormat = stringResource(R.string.detail_avg_format)
    val rangeLabel = stringResource(R.string.detail_range)

    // Each branch holds its own remember calls, so switching isDayView discards the other branch's
    // cached sort.
    val data = if (isDayView) {
        // This re-sorts only when a different list instance arrives. sortedBy is stable, so among
        // equal timestamps the last one in input order becomes the latest.
        val sorted = remember(records) { records.sortedBy { it.timestamp } }
        val latest = sorted.lastOrNull()
        val fmt = rememberAppTimeFormatter()
        // min and max ignore order, so they read the unsorted list. An empty list shows the 95–99
        // fallback beside "--" and "--:--".
        BoHeroData(
            rangeMin = records.minOfOrNull { it.spo2 } ?: 95,
            rangeMax = records.maxOfOrNull { it.spo2 } ?: 99,
            latestValue = latest?.spo2?.toString() ?: "--",
            latestLabel = String.format(latestFormat, latest?.let { fmt.formatTime(it.timestamp) } ?: "--:--")
        )
    } else {
        // Keys are compared as strings, so this is chronological only while every key is
        // zero-padded year-month-day. The label below reads month from characters 5–7 and day from
        // 8–10, and a key shorter than 10 characters throws.
        val sorted = remember(summaries) { summaries.sortedBy { it.dateKey } }
        val latest = sorted.lastOrNull()
        // The range spans the lowest daily minimum to the highest daily maximum, not the averages.
        // With no summaries it falls back to 95–99 while the value shows "--".
        BoHeroData(
            rangeMin = summaries.minOfOrNull { it.minSpo2 } ?: 95,
            rangeMax = summaries.maxOfOrNull { it.maxSpo2 } ?: 99,
            latestValue = latest?.avgSpo2?.toString() ?: "--",
            latestLabel = latest?.let { s -> String.format(avgFormat, s.dateKey.substring(5, 7) + "/" + s.dateKey.substring(8, 10)) } ?: "--/--"
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // Both halves take weight 1f, splitting the width equally around the 1dp divider.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(surface2)
                    .padding(horizontal = 14.dp, vertical = 16.dp)
            ) {
                Text(
                    text = rangeLabel,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = data.rangeMin.toString(),
                        color = textPrimary,
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Text(
                        text = "—",
                        modifier = Modifier.padding(horizontal = 2.dp),
                        color = textTertiary,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Text(
                        text = data.rangeMax.toString(),
                        color = textPrimary,
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Text(
                        text = "%",
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                        color = gold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxWidth()
                    .background(dividerThin)
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(surface2)
                    .padding(horizontal = 14.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = data.latestLabel,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = data.latestValue,
                        color = textPrimary,
                        style = MaterialTheme.typography.headlineLarge
                    )
                    Text(
                        text = "%",
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                        color = gold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
