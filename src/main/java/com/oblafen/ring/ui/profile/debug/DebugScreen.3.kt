package com.oblafen.ring.ui.profile.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

// Titled, tinted block of debug items with dividers between them; extra content goes
// between the title and the items.
@Composable
private fun DebugSection(
    title: String,
    warning: Boolean = false,
    items: List<DebugItemData>,
    content: @Composable () -> Unit = {},
) {
    val colors = LocalRingColors.current
    // Padding comes before clip so the 22 dp inset stays outside the rounded shape, and clip comes
    // before background so the fill follows the corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .clip(RingRadius.lg)
            .background(colors.surface2),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium,
            color = if (warning) colors.warning else colors.textTertiary,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        )
        content()
        items.forEachIndexed { index, item ->
            DebugListItem(item)
            // Dividers go only between items, so n items get n - 1 dividers; an empty or
            // single-item list gets none.
            if (index < items.size - 1) {
                RingDivider(indent = 16.dp, thickness = 1.dp)
            }
        }
        // Bottom gap, since the last item has no divider.
        Spacer(Modifier.height(4.dp))
    }
}
