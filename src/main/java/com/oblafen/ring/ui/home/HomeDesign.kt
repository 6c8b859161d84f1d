/*
 * Small Compose building blocks and text styles for home-screen cards. The styles are getters that
 * re-read MaterialTheme.typography on each access, so they follow the theme in effect where they
 * are read. The widgets take colours from LocalRingColors and gaps from RingSpacing at call time.
 * Only PressScaleButton keeps state: a remembered interaction source whose pressed flag drives its
 * scale. Everything else is stateless and gets its inputs through parameters.
 */
package com.oblafen.ring.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.oblafen.ring.ui.HomeDeviceStatus
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

// 首页卡片用到的小组件与文字样式。文字样式取自 MaterialTheme.typography，随字号档位缩放。

/** 首页文字样式 */
object RingTextStyles {
    /**
     * A getter rather than a stored value, so each read uses the typography of the composition it
     * is read in. It is titleLarge with only the weight changed.
     */
    val MetricMd: TextStyle
        @Composable @ReadOnlyComposable get() = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold)
    val Caption: TextStyle
        @Composable @ReadOnlyComposable get() = MaterialTheme.typography.labelSmall
    val Small: TextStyle
        @Composable @ReadOnlyComposable get() = MaterialTheme.typography.bodySmall
}

/** 首页品牌名样式 */
@Composable
@ReadOnlyComposable
fun heroTitleStyle(): TextStyle = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold)

/** 胶囊标签的配色 */
enum class PillTone {
    // The only tone. RingChip's when is an expression, so adding a value here stops compiling
    // until that when gets a matching branch.
    NEUTRAL,
}

/** 胶囊标签：可带图标的短文字 */
@Composable
fun RingChip(
    text: String,
    tone: PillTone,
    icon: ImageVector?,
    cornerRadius: Dp,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    textSize: TextUnit,
    iconSize: Dp,
) {
    val colors = LocalRingColors.current
    val contentColor = when (tone) {
        PillTone.NEUTRAL -> colors.textSecondary
    }
    // Order matters here: clip comes before background so the fill gets rounded corners, and
    // padding comes last so it insets the icon and text inside the fill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(colors.surface3)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RingSpacing.xxs),
    ) {
        if (icon != null) {
            // The icon has no content description, so accessibility services read only the text.
            Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(iconSize))
        }
        // Caption keeps labelSmall's other attributes; only its size is replaced by textSize.
        Text(text = text, color = contentColor, style = RingTextStyles.Caption.copy(fontSize = textSize))
    }
}

/** 设备连接状态标签：圆点 + 状态文字，在线时为成功色 */
@Composable
fun DeviceStatusBadge(status: HomeDeviceStatus) {
    val colors = LocalRingColors.current
    // The dot and the text share this colour; offline uses textTertiary.
    val color = if (status.isOnline) colors.success else colors.textTertiary
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(RingSpacing.xs)) {
        Box(Modifier.size(6.dp).clip(RingRadius.pill).background(color))
        Text(text = stringResource(status.labelRes()), color = color, style = RingTextStyles.Caption)
    }
}

/** 次要说明文字 */
@Composable
fun RingMetaLabel(
    text: String,
    color: Color,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    style: TextStyle = RingTextStyles.Caption,
) {
    Text(text = text, color = color, maxLines = maxLines, overflow = overflow, style = style)
}

/** 按下时略微缩小的可点击容器 */
@Composable
fun PressScaleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered so the same source survives recomposition. The clickable below reports presses
    // into it, and collectIsPressedAsState turns them into state.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The order is scale, then clickable, then the caller's modifier. So the caller's size and
    // padding sit inside the scaled, clickable box. Because indication is null, the shrink to 0.97
    // is the only press feedback.
    Box(
        modifier = Modifier
            .scale(if (pressed) 0.97f else 1f)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .then(modifier),
    ) {
        content()
    }
}

/** 带描边的可点击卡片 */
@Composable
fun RingElevatedCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    shape: Shape = RingRadius.lg,
    contentPadding: PaddingValues = PaddingValues(RingSpacing.lg),
    content: @Composable () -> Unit,
) {
    val colors = LocalRingColors.current
    Box(
        modifier = modifier
            .clip(shape)
            .background(colors.surface2)
            .border(1.dp, colors.dividerThin, shape)
            .clickable(onClick = onClick)
            .padding(contentPadding),
    ) {
        content()
    }
}

/** 数值 + 单位，单位为空时只显示数值 */
@Composable
fun RingUnitValue(
    value: String,
    unit: String,
    valueStyle: TextStyle,
    unitStyle: TextStyle,
    color: Color,
) {
    // Bottom alignment lines up the lower edges of value and unit when their styles differ in
    // size, e.g. "72" beside "bpm".
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(RingSpacing.xxs)) {
        Text(text = value, style = valueStyle, color = color)
        // An empty unit drops the second Text, so no spacedBy gap is left after the value.
        if (unit.isNotEmpty()) {
            Text(text = unit, style = unitStyle, color = color)
        }
    }
}
