package com.oblafen.ring.ui.health

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

// Line chart of blood pressure readings; tapping it selects a reading, which is shown in a tooltip at the top end.
@Composable
private fun BloodPressureLineChart(
    points: List<BloodPressureChartPoint>,
    startTime: Long,
    endTime: Long
) {
    // Keyed on points, so the selection clears whenever new readings arrive and the tooltip never
    // shows a reading from older data.
    var selectedPoint by remember(points) { mutableStateOf<BloodPressureChartPoint?>(null) }
    val yLabels = remember { listOf(180, 140, 120, 80, 40) }
    Box(Modifier.fillMaxSize()) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(points, startTime, endTime) {
                    // The pointerInput keys restart this detector when the points or time range
                    // change; without them the tap handler would keep the values it first
                    // captured.
                    detectTapGestures { offset ->
                        chartTap(
                            offset = offset,
                            height = size.height.toFloat(),
                            startTime = startTime,
                            endTime = endTime,
                            points = points
                        ) { selectedPoint = it }
                    }
                }
        ) {
            // Reading selectedPoint here makes the Canvas redraw when the selection changes.
            drawLineChart(points, startTime, endTime, yLabels, selectedPoint)
        }
        selectedPoint?.let { point ->
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = 6.dp)
                    .background(LocalRingColors.current.tooltipBg.copy(alpha = 0.86f), RingRadius.sm)
                    .padding(horizontal = 10.dp, vertical = 7.dp)
            ) {
                // With systolic 120 and diastolic 80 this shows the label, two spaces, then
                // "120/80 mmHg".
                Text(
                    point.label + "  " + point.systolic + "/" + point.diastolic + " mmHg",
                    color = LocalRingColors.current.tooltipText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
