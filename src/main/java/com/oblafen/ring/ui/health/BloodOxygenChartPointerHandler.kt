package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * 血氧曲线点击逻辑 —— 选中时间上离点击位置最近的 SpO2 采样点。
 */
internal fun androidx.compose.ui.input.pointer.PointerInputScope.bloodOxygenChartPointerHandler(
    endTime: Long,
    startTime: Long,
    points: List<BloodOxygenChartPoint>,
    selectedPoint: MutableState<BloodOxygenChartPoint?>
): (Offset) -> Unit = { tap ->
    val w = size.width.toFloat().coerceAtLeast(1f)
    val paddingLeft = 30.dp.toPx()
    val chartW = (w - paddingLeft).coerceAtLeast(1f)
    val dur = (endTime - startTime).toDouble().coerceAtLeast(1.0)
    val tapX = (tap.x - paddingLeft).coerceIn(0f, chartW)
    val targetTs = startTime + ((tapX / chartW) * dur).toLong()
    val nearest = points.minByOrNull { abs(it.timestamp - targetTs) }
    selectedPoint.value = nearest
}
