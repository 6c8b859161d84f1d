package com.oblafen.ring.ui.home

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.HomeDeviceStatus
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingSpacing
import kotlinx.coroutines.delay

// This part of the home screen file holds a metric display, a step-goal parser,
// a status-label lookup and a refresh spinner.

@Composable
private fun ActivityMetric(
    value: String,
    label: String,
    modifier: Modifier = Modifier
) {
    val colors = LocalRingColors.current

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = value,
            style = MaterialTheme.typography.headlineMedium,
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(modifier = Modifier.height(RingSpacing.Xs))

        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = colors.textTertiary
        )
    }
}

/**
 * Keeps only the digits, so "8,000 steps" gives 8000 and "-5" gives 5. Null, no digits, zero, or a
 * number too large for Int falls back to 10,000.
 */
private fun parseStepGoal(goal: String?): Int {
    return goal
        ?.replace(Regex("[^0-9]"), "")
        ?.toIntOrNull()
        ?.takeIf { it > 0 }
        ?: 10_000
}

@StringRes
private fun HomeDeviceStatus.labelRes(): Int {
    // Being an expression, this when must cover every status, so a new one fails to compile until
    // it gets a label.
    return when (this) {
        HomeDeviceStatus.Disconnected -> R.string.device_status_disconnected
        HomeDeviceStatus.Connecting -> R.string.device_status_connecting
        HomeDeviceStatus.Connected -> R.string.device_status_connected
        HomeDeviceStatus.Syncing -> R.string.device_status_syncing
        HomeDeviceStatus.Synced -> R.string.device_status_synced
    }
}

@Composable
private fun PullRefreshIndicator(
    progress: Float,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier
) {
    val colors = LocalRingColors.current
    val spinAngle = remember { mutableFloatStateOf(0f) }

    // Keyed on isRefreshing, so the spin loop is cancelled when refreshing stops and starts again
    // when it resumes.
    LaunchedEffect(isRefreshing) {
        if (isRefreshing) {
            while (true) {
                // Advances 4 degrees every 16 ms, about 250 degrees per second. The angle keeps
                // growing across spins.
                spinAngle.floatValue += 4f
                delay(16L)
            }
        }
    }

    // While pulling, progress 0.5 gives a 120 degree sweep starting at -60 degrees. Refreshing
    // always draws the full 240 degree sweep.
    val clamped = if (isRefreshing) 1f else progress
    val arcSweep = 240f * clamped
    val rotation = if (isRefreshing) spinAngle.floatValue
    else -90f + clamped * 60f

    Canvas(modifier = modifier) {
        val strokeWidth = 2.5.dp.toPx()
        // The stroke is centred on the path, so taking its width off keeps both circle and arc
        // inside the canvas.
        val diameter = size.minDimension - strokeWidth
        val radius = diameter / 2f
        val center = Offset(size.width / 2f, size.height / 2f)
        drawCircle(
            color = colors.accent.copy(alpha = 0.2f),
            radius = radius,
            center = center,
            style = Stroke(width = strokeWidth)
        )
        drawArc(
            color = colors.accent,
            startAngle = rotation,
            sweepAngle = arcSweep,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )
    }
}
