package com.oblafen.ring.ui.profile.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

@Composable
private fun DebugDateButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val scheme = LocalRingColors.current

    // Clip comes before background and clickable, so both the fill and the press ripple take the
    // rounded shape. When disabled, clicks are ignored and the colours fall back to surface3.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RingRadius.md)
            .background(if (enabled) scheme.accent else scheme.surface3)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            color = if (enabled) scheme.bgMain else scheme.textTertiary
        )
    }
}

@Composable
private fun DebugListItem(item: DebugItemData) {
    val scheme = LocalRingColors.current

    // Clickable sits before padding, so the whole padded row is the touch target. It is disabled
    // while loading, so a running action cannot be started again.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !item.isLoading, onClick = { item.onClick() })
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = item.title,
            fontSize = 15.sp,
            color = if (item.isDanger) scheme.warning else scheme.textPrimary
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The subtitle is read once into a local, so the null check and the Text use the same
            // value.
            val subtitle = item.subtitle
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (item.isLoading) scheme.accent else scheme.textSecondary
                )
                // The gap is added only with a subtitle, so a bare arrow or dot has no leading
                // space.
                Spacer(Modifier.width(8.dp))
            }
            // A small accent dot replaces the arrow while the action is running.
            if (item.isLoading) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .clip(RingRadius.pill)
                        .background(scheme.accent)
                )
            } else {
                Text(">", style = MaterialTheme.typography.bodyMedium, color = scheme.textSecondary)
            }
        }
    }
}
