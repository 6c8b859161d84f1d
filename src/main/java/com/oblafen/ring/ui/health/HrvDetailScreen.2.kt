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
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.teal
import com.oblafen.ring.ui.theme.tealSoft
import com.oblafen.ring.ui.theme.textSecondary

private fun selectedTabOf(v: MutableState<HrvDetailTab>): HrvDetailTab = v.value
private fun yearOf(v: MutableIntState): Int = v.intValue
private fun monthOf(v: MutableIntState): Int = v.intValue
private fun dayOf(v: MutableIntState): Int = v.intValue
private fun flagOf(v: MutableState<Boolean>): Boolean = v.value
private fun setFlag(v: MutableState<Boolean>, value: Boolean) { v.value = value }

// Moves the picker date by one period; a forward move whose period starts after today is ignored.
private fun shiftPeriod(
    selectedDateKey: DateKey,
    app: RingApp,
    selectedTab: MutableState<HrvDetailTab>,
    todayKey: State<DateKey>,
    pickerYear: MutableIntState,
    pickerMonth: MutableIntState,
    pickerDay: MutableIntState,
    direction: Int,
) {
    val shifted = shiftHrvSelectedDate(selectedDateKey, selectedTabOf(selectedTab), direction)
    // Backward moves skip this check and are never blocked.
    if (direction > 0) {
        // This tests the start of the shifted period, not the shifted date itself. On the month
        // tab with today on the 10th, a shifted date on the 15th is still accepted because its
        // month starts on the 1st.
        val currentPeriodStart = buildHrvDateRange(
            selectedDateKey = shifted,
            selectedTab = selectedTabOf(selectedTab),
            startOfDay = app.appDateProvider::startOfDay,
            endOfDay = app.appDateProvider::endOfDay,
        ).startDateKey
        val today = readDateKey(todayKey)
        // The comparison is strict, so a period starting today is still reachable.
        if (currentPeriodStart.toLocalDate() > today.toLocalDate()) return
    }
    val target = shifted.toLocalDate()
    setYear(pickerYear, target.year)
    // The picker month is zero-based while java.time monthValue runs 1 to 12, so March is stored
    // as 2.
    setMonth(pickerMonth, target.monthValue - 1)
    setDay(pickerDay, target.dayOfMonth)
}

@Composable
fun HrvTabSelector(
    selectedTab: HrvDetailTab,
    onTabSelected: (HrvDetailTab) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(surface2)
            .border(1.dp, dividerThin, RingRadius.md)
            .padding(4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HrvDetailTab.values().forEach { tab ->
                val active = tab == selectedTab
                // The `when` must stay exhaustive, so every new tab needs a label here.
                val label = when (tab) {
                    HrvDetailTab.TODAY -> stringResource(R.string.detail_today)
                    HrvDetailTab.WEEK -> stringResource(R.string.detail_this_week)
                    HrvDetailTab.MONTH -> stringResource(R.string.detail_this_month)
                }
                // weight(1f) gives every tab the same width whatever its label length.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RingRadius.md)
                        .then(if (active) Modifier.background(tealSoft) else Modifier)
                        .clickable { onTabSelected(tab) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (active) teal else textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
