/*
 * Renders a full-width rounded card with a title above a smaller secondary text, both drawn with
 * the ring theme colors.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

/** 详情页底部的说明块：标题加一段说明文字。 */
@Composable
fun InfoBlock(title: String, content: String) {
    val colors = LocalRingColors.current
    // Clip, border and background share the same radius, so all three follow one rounded outline.
    // Padding comes last, so the 16 dp inset applies inside the border and background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, colors.dividerThin, RingRadius.lg)
            .background(colors.surface2)
            .padding(16.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
        Spacer(Modifier.height(8.dp))
        // The body text uses a smaller style and the secondary color, which sets it below the
        // title.
        Text(content, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
    }
}
