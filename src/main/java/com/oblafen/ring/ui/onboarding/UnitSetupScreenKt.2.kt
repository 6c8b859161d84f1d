package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.theme.LocalRingColors

// A single picker row: a title on the left, a spacer, and the option items on the right,
// followed by a thin divider.
@Composable
private fun CheckRow(
    title: String,
    options: List<UnitOption>,
    selectedValue: Int,
    onSelected: (Int) -> Unit,
) {
    val colors = LocalRingColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.width(104.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The weighted spacer takes all leftover width, so the 104dp title column and the 170dp
        // option column keep their sizes and the options stay flush right.
        Spacer(modifier = Modifier.weight(1f))
        // SpaceBetween pins the first and last options to the column edges. A single option sits
        // at the start.
        Row(
            modifier = Modifier.width(170.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An option shows as checked when its value equals selectedValue. If none match, none
            // is checked. If several share it, all are.
            options.forEach { option ->
                UnitCheckOption(
                    option.label,
                    option.value == selectedValue,
                    { onSelected(option.value) },
                )
            }
        }
    }
    // The divider is emitted after the Row rather than inside it, so the parent layout places it
    // below the row.
    RingDivider(color = colors.dividerThin)
}
