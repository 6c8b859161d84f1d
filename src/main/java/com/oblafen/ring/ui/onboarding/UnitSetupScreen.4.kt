package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingSpacing

/**
 * Units arrive as raw integer codes and are turned into fixed symbols here, not localised strings.
 */
@Composable
private fun UnitSummaryRow(distanceUnit: Int, weightUnit: Int, temperatureUnit: Int) {
    val scheme = LocalRingColors.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(scheme.surface1.copy(alpha = 0.42f))
                .padding(end = RingSpacing.sm),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only code 1 selects miles; 0 or any unrecognised value shows kilometres.
        UnitSummaryItem(
            stringResource(R.string.unit_summary_distance),
            if (distanceUnit == 1) {
                "mi"
            } else {
                "km"
            },
        )
        // Weight has three codes: 2 shows stone, 1 shows pounds, and any other value, including
        // unknown codes, falls back to kilograms.
        UnitSummaryItem(
            stringResource(R.string.unit_summary_weight),
            when (weightUnit) { 2 -> "st"; 1 -> "lb"; else -> "kg" },
        )
        // Height follows the distance unit.
        UnitSummaryItem(
            stringResource(R.string.unit_summary_height),
            if (distanceUnit == 1) {
                "in"
            } else {
                "cm"
            },
        )
        // Only code 1 shows Fahrenheit; anything else shows Celsius.
        UnitSummaryItem(
            stringResource(R.string.unit_summary_temperature),
            if (temperatureUnit == 1) {
                "°F"
            } else {
                "°C"
            },
        )
    }
    // The divider is emitted after the Row, not inside it, so the caller's layout stacks it below
    // the 42dp band.
    RingDivider(color = scheme.dividerThin)
}

@Composable
private fun UnitSummaryItem(
    label: String,
    value: String,
) {
    val scheme = LocalRingColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, color = scheme.textTertiary, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.width(6.dp))
        Text(text = value, color = scheme.accent, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Collapses the distance code to two systems: 1 stays 1, and every other value, including 2 or a
 * negative, becomes 0.
 */
private fun unitSystemOf(distanceUnit: Int) = if (distanceUnit == 1) 1 else 0
