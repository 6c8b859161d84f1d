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
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary

// A single blood pressure history row: title, optional subtitle and the systolic/diastolic reading.
@Composable
private fun BloodPressureDetailListRow(item: BloodPressureDetailItem) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight takes all width left over by the reading, so a long title wraps or shrinks here
        // instead of pushing the value off the row.
        Column(Modifier.weight(1f)) {
            Text(item.title, color = textPrimary, style = MaterialTheme.typography.bodySmall)
            // A blank subtitle also drops its spacer, so the title alone stays centred.
            if (item.sub.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(item.sub, color = textTertiary, style = MaterialTheme.typography.labelSmall)
            }
        }
        Row(verticalAlignment = Alignment.Bottom) {
            // Shows "--" unless both values are positive, so a partial reading such as 120/0 never
            // appears as a number.
            Text(
                if (item.systolic > 0 && item.diastolic > 0) "${item.systolic}/${item.diastolic}" else "--",
                color = textPrimary,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.width(3.dp))
            // Bottom padding lifts the smaller unit label 3dp off the shared bottom edge.
            Text(
                "mmHg",
                modifier = Modifier.padding(bottom = 3.dp),
                color = textTertiary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
