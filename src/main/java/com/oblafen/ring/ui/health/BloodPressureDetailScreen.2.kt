package com.oblafen.ring.ui.health

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textSecondary
import com.oblafen.ring.ui.theme.textTertiary

// The BpStatCell composable draws one labelled statistic: a value, a unit and a caption.
@Composable
private fun BpStatCell(label: String, value: String, unit: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so any size or weight it sets includes the 12 dp vertical
    // padding.
    Column(
        modifier = modifier.padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Value, unit, then label stack top to bottom in this order.
        Text(value, color = textPrimary, style = MaterialTheme.typography.titleLarge)
        // A fixed 10 sp ignores theme typography but still follows the user's font scale.
        Text(unit, color = textTertiary, fontSize = 10.sp)
        Text(label, color = textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}
