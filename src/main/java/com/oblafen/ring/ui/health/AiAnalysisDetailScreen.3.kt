package com.oblafen.ring.ui.health

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import java.time.LocalDate
import java.util.Locale

// 左右日期切换控件：文案用 labelLarge，指向右侧时箭头旋转 180 度。
@Composable
private fun DateSideControl(
    dateText: String,
    arrowPointsRight: Boolean,
    enabled: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = LocalRingColors.current
    // Disabled sides stay visible but are dimmed to 28% alpha on both the text and the arrow. The
    // same flag also turns off the click.
    val alpha = if (enabled) 1f else 0.28f
    Row(
        modifier = modifier
            .height(48.dp)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text comes before the arrow when it points left and after it when it points right,
        // with the same 16dp gap either way.
        if (!arrowPointsRight) {
            Text(
                text = dateText,
                color = scheme.textTertiary.copy(alpha = alpha),
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.width(16.dp))
        }
        // One ic_back drawable serves both directions. The right-pointing case is the same image
        // rotated 180 degrees.
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = contentDescription,
            modifier = Modifier
                .size(18.dp)
                .then(if (arrowPointsRight) Modifier.rotate(180f) else Modifier),
            colorFilter = ColorFilter.tint(scheme.accent.copy(alpha = alpha)),
        )
        if (arrowPointsRight) {
            Spacer(Modifier.width(16.dp))
            Text(
                text = dateText,
                color = scheme.textTertiary.copy(alpha = alpha),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

// 紧凑日期按 MM-DD 展示。
private fun formatMonthDay(date: LocalDate): String =
    String.format(Locale.US, "%02d-%02d", date.monthValue, date.dayOfMonth)

// 详情页内部加载态。
@Composable
private fun DetailLoadingState() {
    val scheme = LocalRingColors.current
    // The loading text is centred in a fixed 180dp full-width box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.ai_detail_loading),
            color = scheme.textTertiary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
