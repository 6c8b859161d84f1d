package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.goldSoft
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textSecondary

private fun selectedTab(state: MutableState<BoDetailTab>): BoDetailTab = state.value

private fun yearValue(state: MutableIntState): Int = state.intValue

private fun monthValue(state: MutableIntState): Int = state.intValue

private fun dayValue(state: MutableIntState): Int = state.intValue

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Moves the selection by [delta] periods; a forward shift is ignored once the new period would start after today.
private fun shiftPeriod(
    selectedDateKey: DateKey,
    app: RingApp,
    tabState: MutableState<BoDetailTab>,
    todayState: State<DateKey>,
    yearState: MutableIntState,
    monthState: MutableIntState,
    dayState: MutableIntState,
    delta: Int,
) {
    val next = shiftBloodOxygenSelectedDate(selectedDateKey, selectedTab(tabState), delta)
    if (delta > 0) {
        // The range comes from the shifted date and the current tab, so the check applies to the
        // whole new day, week or month.
        val range = buildBloodOxygenDateRange(
            next,
            selectedTab(tabState),
            app.appDateProvider::startOfDay,
            app.appDateProvider::endOfDay,
        )
        // Compared as calendar dates, so a period that starts today is still accepted. Backward
        // shifts never reach this check.
        if (range.startDateKey.toLocalDate().isAfter(todayState.value.toLocalDate())) {
            return
        }
    }
    val parsed = next.toLocalDate()
    setYear(yearState, parsed.year)
    // The month is written zero-based, so March (monthValue 3) is stored as 2. Readers of
    // monthState must add the 1 back.
    setMonth(monthState, parsed.monthValue - 1)
    setDay(dayState, parsed.dayOfMonth)
}

// ── Tab selector ─────────────────────────────────────────────────────────────

@Composable
fun BoTabSelector(selectedTab: BoDetailTab, onTabSelected: (BoDetailTab) -> Unit) {
    // The labels are resolved once per composition, outside the loop.
    val todayLabel = stringResource(R.string.detail_today)
    val weekLabel = stringResource(R.string.detail_this_week)
    val monthLabel = stringResource(R.string.detail_this_month)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(surface2)
            .border(width = 1.dp, color = dividerThin, shape = RingRadius.md)
            .padding(4.dp),
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs appear in enum declaration order. The exhaustive when below means a new
            // BoDetailTab entry will not compile until it has a label.
            BoDetailTab.entries.forEach { tab ->
                val selected = tab == selectedTab
                val label = when (tab) {
                    BoDetailTab.DAY -> todayLabel
                    BoDetailTab.WEEK -> weekLabel
                    BoDetailTab.MONTH -> monthLabel
                }
                // weight(1f) gives every tab an equal share of the row, whatever its label length.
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
