package com.oblafen.ring.ui.health

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingColorScheme
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

// Heart rate range bar: a marker placed by the average heart rate over three coloured zones.
@Composable
private fun HeartRateRangeBar(averageBpm: Int?) {
    val colors = LocalRingColors.current

    Column {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val markerWidth = 66.dp
            val progress = averageBpm?.let(::heartRateRangeProgress)
            // The offset spans maxWidth minus markerWidth, and clamping keeps the marker inside
            // the bar whatever progress is returned. For example, on a 300dp bar, progress 0.5
            // gives 117dp, which centres the marker at 150dp. A null average leaves the offset at
            // 0dp.
            val markerOffset = progress?.let { value ->
                (maxWidth - markerWidth).times(value)
                    .coerceIn(0.dp, maxWidth - markerWidth)
            } ?: 0.dp

            Column {
                Box(
                    modifier = Modifier.fillMaxWidth().height(10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // With no average, nothing is drawn, but the 10dp row still reserves the
                    // marker's height so the bar doesn't shift.
                    if (averageBpm != null && progress != null) {
                        Box(
                            modifier = Modifier.width(markerWidth).offset(x = markerOffset),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The draw lambda is remembered per colour scheme, so a recomposition
                            // with the same colours reuses it.
                            Canvas(
                                modifier = Modifier.size(12.dp, 7.dp),
                                onDraw = remember<DrawScope.() -> Unit>(colors) { { drawRangeMarker(colors) } },
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RingRadius.xs)
                        .background(colors.dividerFaint),
                ) {
                    // The weights sum to 1.0. Their colour order matches the high, normal and low
                    // labels below.
                    Box(modifier = Modifier.weight(0.20f).fillMaxHeight().background(colors.accentLight))
                    Box(modifier = Modifier.weight(0.50f).fillMaxHeight().background(colors.success))
                    Box(modifier = Modifier.weight(0.30f).fillMaxHeight().background(colors.warning))
                }
            }
        }
        Spacer(modifier = Modifier.height(RingSpacing.sm))
        // SpaceBetween pushes the labels to the edges and the middle, not to the centres of the
        // segments.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.ai_detail_heart_rate_range_high), color = colors.accentLight, style = MaterialTheme.typography.labelSmall)
            Text(stringResource(R.string.ai_detail_heart_rate_range_normal), color = colors.success, style = MaterialTheme.typography.labelSmall)
            Text(stringResource(R.string.ai_detail_heart_rate_range_low), color = colors.warning, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Downward-pointing marker above the range bar.
private fun DrawScope.drawRangeMarker(colors: RingColorScheme) {
    val left = 0f
    val right = size.width
    val tipX = right / 2f
    // On the 12x7dp canvas, the sides drop to about 4.5dp, then taper to the tip at 7dp.
    val shoulderY = size.height * 0.64f

    val path = Path().apply {
        moveTo(left, 0f)
        lineTo(right, 0f)
        lineTo(right, shoulderY)
        lineTo(tipX, size.height)
        lineTo(left, shoulderY)
        close()
    }

    drawPath(path = path, color = colors.textPrimary)
}
