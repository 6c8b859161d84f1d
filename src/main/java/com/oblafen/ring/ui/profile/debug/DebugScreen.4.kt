package com.oblafen.ring.ui.profile.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

// Mock date selector: a column with a caption, a row of previous and next date buttons
// around the selected date, and a hint about date selection.
@Composable
private fun DebugMockDateSelector(
    selectedDateKey: String,
    isLoading: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    val ringColor = LocalRingColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "模拟报告日期",
            style = MaterialTheme.typography.labelMedium,
            color = ringColor.textTertiary,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons are disabled while isLoading is true, so the selected date cannot
            // change during a load. Which dates are reachable is left to onPrevious and onNext.
            DebugDateButton(
                text = "前一天",
                enabled = !isLoading,
                modifier = Modifier.weight(1f),
                onClick = onPrevious,
            )
            // Weights 1 : 1.2 : 1 give the date box 1.2/3.2 = 37.5% of the row width left after
            // the two 8dp gaps, e.g. 120dp of a 320dp remainder.
            Box(
                modifier = Modifier
                    .weight(1.2f)
                    .height(38.dp)
                    .clip(RingRadius.md)
                    .background(ringColor.surface3),
                contentAlignment = Alignment.Center,
            ) {
                // selectedDateKey is shown exactly as passed in, with no parsing or formatting.
                Text(
                    text = selectedDateKey,
                    color = ringColor.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            DebugDateButton(
                text = "后一天",
                enabled = !isLoading,
                modifier = Modifier.weight(1f),
                onClick = onNext,
            )
        }
        Spacer(Modifier.height(6.dp))
        // This hint is fixed text and does not change with isLoading or the selected date.
        Text(
            text = "可选择今天及过去日期；今天只生成到当前时间，生成前会清理当前用户和设备在该日期相关的数据。",
            style = MaterialTheme.typography.labelSmall,
            color = ringColor.textTertiary,
            lineHeight = 16.sp,
        )
    }
}
