package com.oblafen.ring.ui.profile.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

// The log file mode selector, a row of clickable segments
// that highlights the currently chosen logging mode.
@Composable
private fun LogFileModeSelector(
    selectedMode: AppLogger.LogFileMode,
    onSelect: (AppLogger.LogFileMode) -> Unit,
) {
    val c = LocalRingColors.current
    // List order sets the left-to-right order. A selected mode missing from this list highlights
    // no segment.
    val modes = listOf(
        AppLogger.LogFileMode.NORMAL to "普通",
        AppLogger.LogFileMode.VERBOSE to "详细",
        AppLogger.LogFileMode.TRACE to "追踪",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.md)
            .background(c.surface3),
        verticalAlignment = Alignment.Top,
    ) {
        modes.forEach { (m, label) ->
            val sel = selectedMode == m
            // Equal weights give every segment the same width, and the click target is the whole
            // 36dp cell, including the inset.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .clickable { onSelect(m) },
                contentAlignment = Alignment.Center,
            ) {
                // The inner box is inset by 2dp and clipped before its background, so the selected
                // highlight shows as a rounded pill inside the track. Unselected segments draw no
                // fill and show the track color.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(2.dp)
                        .clip(RingRadius.md)
                        .then(if (sel) Modifier.background(c.accent) else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    // Selected text takes the page background color so it stays readable on the
                    // accent fill.
                    Text(
                        text = label,
                        fontSize = 14.sp,
                        fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                        color = if (sel) c.bgMain else c.textPrimary,
                    )
                }
            }
        }
    }
}
