package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.goldSoft
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textSecondary

// Day-shift helper and the SleepTabSelector composable, which draws the period tabs
// in a bordered row.

// Moves the current date by delta days, but never past the latest date.
private fun shiftDay(currentDate: MutableState<DateKey>, latestDate: State<DateKey>, delta: Int) {
    val shifted = currentDate.value.plusDays(delta)
    // A shift landing exactly on the latest date is accepted. A later one is dropped rather than
    // clamped, so the date stays unchanged. Backward shifts have no lower bound.
    if (!shifted.toLocalDate().isAfter(latestDate.value.toLocalDate())) {
        currentDate.value = shifted
    }
}

@Composable
fun SleepTabSelector(
    selectedTab: SleepDetailTab,
    onTabSelected: (SleepDetailTab) -> Unit,
) {
    // Clipping before background keeps the fill inside the rounded corners the border traces.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(surface2)
            .border(width = 1.dp, color = dividerThin, shape = RingRadius.md)
            .padding(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Tabs appear in enum declaration order.
            SleepDetailTab.entries.forEach { tab ->
                val selected = tab == selectedTab
                // This when must cover every tab, so a new SleepDetailTab value needs a label
                // here.
                val label = when (tab) {
                    SleepDetailTab.DAY -> stringResource(R.string.detail_period_day)
                    SleepDetailTab.WEEK -> stringResource(R.string.detail_period_week)
                    SleepDetailTab.MONTH -> stringResource(R.string.detail_period_month)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RingRadius.md)
                        .then(if (selected) Modifier.background(goldSoft) else Modifier)
                        .clickable { onTabSelected(tab) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (selected) gold else textSecondary,
                    )
                }
            }
        }
    }
}
