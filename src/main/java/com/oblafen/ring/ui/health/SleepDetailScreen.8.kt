package com.oblafen.ring.ui.health

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws a metric value with its label beneath it; large values use the bigger display style.
@Composable
private fun SleepMetricSummaryItem(value: String, label: String, color: androidx.compose.ui.graphics.Color, large: Boolean) {
    // Centering keeps a label of a different width lined up under its value.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text(value, style = if (large) MaterialTheme.typography.displaySmall else MaterialTheme.typography.headlineMedium, color = color)
        Spacer(Modifier.height(2.dp))
        // The label ignores the passed color and always uses the theme's tertiary text color, so
        // only the value carries the metric's accent.
        Text(label, style = MaterialTheme.typography.labelSmall, color = com.oblafen.ring.ui.theme.textTertiary)
    }
}
