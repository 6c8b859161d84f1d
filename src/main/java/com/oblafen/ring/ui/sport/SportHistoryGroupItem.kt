/*
 * Renders one date group of the sport history list: a small tertiary-coloured date label, then the
 * group's records stacked with 8dp gaps. The group is looked up by index in the captured list.
 * Each record gets its own click action that navigates to that record's detail screen. The
 * formatters, zone and current date key are passed unchanged to every record row.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.oblafen.ring.core.common.AppTimeFormatter
import com.oblafen.ring.core.common.UnitFormatter
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.ui.theme.textTertiary
import java.time.ZoneId

private class SportHistoryGroupItem(
    private val items: List<SportRecordGroup>,
    private val zoneId: ZoneId,
    private val timeFormatter: AppTimeFormatter,
    private val unitFormatter: UnitFormatter,
    private val currentDateKey: State<DateKey>,
    private val navController: NavHostController
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index beyond the end of the list throws.
        val group = items[index]
        Text(
            text = group.dateLabel,
            style = MaterialTheme.typography.labelSmall,
            color = textTertiary,
            modifier = Modifier.padding(start = 2.dp, bottom = 8.dp)
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // currentDateKey.value is read during composition, so a change to the date key
            // recomposes these rows.
            group.records.forEach { record ->
                SportRecordItem(
                    record = record,
                    currentDateKey = currentDateKey.value,
                    zoneId = zoneId,
                    timeFormatter = timeFormatter,
                    unitFormatter = unitFormatter,
                    onClick = OpenSportDetailAction(navController, record)
                )
            }
        }
    }
}
