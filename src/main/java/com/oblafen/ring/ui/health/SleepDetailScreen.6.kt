package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textSecondary

/**
 * Thẻ 4 giai đoạn ngủ: tổng số phút của mỗi giai đoạn trên các phiên, chia cho
 * divisor. Hai hàng, mỗi hàng hai cột ngăn bởi vạch dọc 1dp: Deep ↔ Light ở
 * hàng trên, REM ↔ Awake ở hàng dưới.
 *
 * Mỗi stage có dot 8dp màu riêng + label xám + value (Awake hiển thị 20sp).
 */
@Composable
fun SleepStageCard(
    sessions: List<SleepSessionEntity>,
    divisor: Int = 1,
) {
    val colors = LocalRingColors.current
    // Both format strings are read once here and shared by all four cells. Every value goes
    // through formatMinutes with the same hour-minute and minute-only patterns.
    val hmFormat = stringResource(R.string.detail_format_hm)
    val mFormat = stringResource(R.string.detail_format_m)
    // Integer division truncates each stage separately. For example, deep minutes of 95, 100 and
    // 110 with divisor 3 give 305 / 3 = 101, not 101.67. So the four shown values can add up to
    // less than the summed total divided by divisor. An empty session list shows 0 for every
    // stage. A divisor of 0 throws ArithmeticException.
    val awake = (sessions.sumOf { it.awakeMinutes }) / divisor
    val rem = (sessions.sumOf { it.remMinutes }) / divisor
    val light = (sessions.sumOf { it.lightMinutes }) / divisor
    val deep = (sessions.sumOf { it.deepMinutes }) / divisor
    // The modifiers clip, border and fill with the same RingRadius.lg shape. Clip runs first, so
    // the surface2 fill and the child dividers stop at the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2),
    ) {
        // Hàng 1: Deep + Light
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            // Both halves of each row take weight 1f, so the vertical divider sits at the
            // midpoint. The stages in both rows line up in the same two columns.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RingRadius.pill)
                        .background(colors.sleepDeep),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.sleep_stage_deep),
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = formatMinutes(deep, hmFormat, mFormat),
                            style = MaterialTheme.typography.headlineMedium,
                            color = textPrimary,
                        )
                    }
                }
            }
            // Vertical divider
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .padding(vertical = 4.dp)
                    .background(dividerThin),
            )
            // The right-hand cell has no left padding of its own from the outer Row. These 14dp
            // keep its dot off the divider and match the outer 14dp padding on the left cell.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RingRadius.pill)
                        .background(colors.sleepLight),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.sleep_stage_light),
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = formatMinutes(light, hmFormat, mFormat),
                            style = MaterialTheme.typography.headlineMedium,
                            color = textPrimary,
                        )
                    }
                }
            }
        }
        // The horizontal separator spans the full card width with no inset, unlike the vertical
        // dividers.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(dividerThin),
        )
        // Hàng 2: REM + Awake
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RingRadius.pill)
                        .background(colors.sleepRem),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.sleep_stage_rem),
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = formatMinutes(rem, hmFormat, mFormat),
                            style = MaterialTheme.typography.headlineMedium,
                            color = textPrimary,
                        )
                    }
                }
            }
            // Padding comes before background, so the divider line is inset 4dp at the top and
            // bottom. It does not touch the row's padded edges.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .padding(vertical = 4.dp)
                    .background(dividerThin),
            )
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RingRadius.pill)
                        .background(colors.sleepAwake),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(R.string.sleep_stage_awake),
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = formatMinutes(awake, hmFormat, mFormat),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            color = textPrimary,
                        )
                    }
                }
            }
        }
    }
}
