/*
 * Draws the sleep summary card: total duration, a score badge, a proportional bar of deep, light
 * and REM time, and a row of four figures. SleepScoreCard reads a nullable daily summary, converts
 * its stage times from seconds to whole minutes and passes those minutes to StageBar and
 * StageStat. The headline duration comes from the separate totalMinutes argument rather than from
 * the stage sum, so the two can differ. Colours come from the LocalRingColors scheme and theme
 * values, and none of these functions keeps state between compositions.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.model.health.SleepScoreResult
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.Gold
import com.oblafen.ring.ui.theme.LocalRingColors
import java.time.DayOfWeek
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.coroutines.flow.flowOf
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.goldSoft
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textSecondary
import com.oblafen.ring.ui.theme.localRingColors
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textTertiary
import kotlin.math.abs
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.DailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.fillMaxHeight
import android.graphics.Paint
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import com.oblafen.ring.ui.theme.DividerThin
import com.oblafen.ring.ui.theme.TextTertiary
import com.oblafen.ring.domain.repository.SleepDayDetail
import com.oblafen.ring.domain.user.UserAccount
import kotlin.math.roundToInt

// region === 睡眠主卡片:评分 + 阶段条 ===

@Composable
private fun SleepScoreCard(
    summary: DailySummaryEntity?,
    totalMinutes: Int
) {
    // Read once and used for the badge bands, the accent gradient, the stats-row background and
    // the stage colours.
    val ringScheme = LocalRingColors.current
    // Splits the total into whole hours and leftover minutes. For example, 455 becomes 7 and 35.
    val totalH = totalMinutes / 60
    val totalM = totalMinutes % 60
    // 分段时长（秒 → 分钟）
    val deepMin = (summary?.deepSleepTimeAve ?: 0) / 60
    // Integer division drops leftover seconds, so 5,399 s of deep sleep shows as 89 min. A null
    // summary gives 0 for all three stages.
    val lightMin = (summary?.lightSleepTimeAve ?: 0) / 60
    val remMin = (summary?.rapidEyeMovementTimeAve ?: 0) / 60
    // A null summary yields score 0, so the badge falls into the lowest colour and label bands.
    val score = summary?.sleepScore ?: 0
    // Defaults to 0 when there is no summary, like the score.
    val resilience = summary?.resilienceLevel ?: 0

    // The colour bands (85/70/55) and the label bands (90/70/50, at 67) use different cut-offs. A
    // score of 87 gets the success colour with the "good" label, and a score of 52 gets the danger
    // colour with the "fair" label.
    val scoreColor = when {
        // Both ladders check from the top, so the first matching cut-off wins. The score is not
        // clamped, so anything above 100 still takes the top colour and label.
        score >= 85 -> ringScheme.success
        score >= 70 -> ringScheme.info
        score >= 55 -> ringScheme.warning
        else -> ringScheme.danger
    }
    val scoreLabel = when {
        score >= 90 -> stringResource(R.string.sleep_score_excellent)
        score >= 70 -> stringResource(R.string.sleep_score_good)
        score >= 50 -> stringResource(R.string.sleep_score_fair)
        else -> stringResource(R.string.sleep_score_poor)
    }

    // 顶部彩色渐变 accent 线
    val accentBrush = Brush.horizontalGradient(
        listOf(ringScheme.accentEnd, ringScheme.accent)
    )

    // clip runs before border and background, so both follow the xl corners, and the accent band
    // inside is cut to the same shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.xl)
            .border(1.dp, dividerThin, RingRadius.xl)
            .background(surface2)
    ) {
        // 顶部彩色 accent 带
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(accentBrush)
        )

        // Padding and the 14 dp gaps apply only inside this column, so the accent band above spans
        // the card's full width.
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
        // 主区：左侧总时长 + 右侧评分徽章
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Left side of the header row; SpaceBetween in the parent pushes the badge to the
            // right edge.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = stringResource(R.string.sleep_total_duration_card_title),
                    style = MaterialTheme.typography.labelSmall,
                    color = textTertiary
                )
                // Bottom alignment puts every text on one base line, and the 8 dp bottom padding
                // on the unit texts lifts the smaller h and m off it.
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Under one hour, this slot shows the minutes with an "m" unit and the second
                    // pair at 126 is skipped. For example, 45 renders as "45 m" and 455 renders as
                    // "7 h 35 m".
                    Text(
                        text = if (totalH > 0) "$totalH" else "$totalM",
                        style = MaterialTheme.typography.displayLarge,
                        color = textPrimary,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                    Text(
                        text = if (totalH > 0) "h" else "m",
                        style = MaterialTheme.typography.titleLarge,
                        color = textSecondary,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    // Shown for any total of at least 60 minutes, even when no minutes are left
                    // over, so 60 renders as "1 h 0 m".
                    if (totalH > 0) {
                        Text(
                            text = "$totalM",
                            style = MaterialTheme.typography.displayLarge,
                            color = textPrimary,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                            modifier = Modifier.padding(start = 4.dp)
                        )
                        Text(
                            text = "m",
                            style = MaterialTheme.typography.titleLarge,
                            color = textSecondary,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
                }
            }
            // 评分徽章：胶囊 + 数字 + 标签
            Column(
                modifier = Modifier
                    .clip(RingRadius.lg)
                    .background(scoreColor.copy(alpha = 0.14f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                // The badge behind this row is tinted with scoreColor at 14% alpha. Bottom
                // alignment plus 4 dp padding sets the small /100 beside the lower part of the
                // score.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = "$score",
                        style = MaterialTheme.typography.headlineLarge,
                        color = scoreColor,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                    // /100 is fixed text; the score above it is not limited to that range.
                    Text(
                        text = "/100",
                        style = MaterialTheme.typography.labelSmall,
                        color = textTertiary,
                        modifier = Modifier.padding(bottom = 4.dp, start = 1.dp)
                    )
                }
                Text(
                    scoreLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = scoreColor
                )
            }
        }

        // 阶段时长彩色条
        StageBar(deep = deepMin, light = lightMin, rem = remMin)

        // 四列汇总数字
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RingRadius.md)
                .background(ringScheme.surface1)
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each stage figure is in whole minutes from the conversion above and uses the same
            // colour as its bar segment.
            StageStat(stringResource(R.string.sleep_stage_deep), deepMin, ringScheme.sleepDeep)
            StageStat(stringResource(R.string.sleep_stage_light), lightMin, ringScheme.sleepLight)
            StageStat(stringResource(R.string.sleep_stage_rem), remMin, ringScheme.sleepRem)
            // Resilience shares the row with the stage minutes, but its value is a level rather
            // than a duration.
            StageStat(stringResource(R.string.sleep_resilience_label), resilience, ringScheme.accent)
        }
        }
    }
}

/**
 * Renders the value as a bare integer with no unit. Callers pass both minutes and a level through
 * this.
 */
@Composable
private fun StageStat(label: String, value: Int, color: Color) {
    // A 2 dp gap separates value and label, and the label's size is forced to 10 sp over the
    // labelSmall style.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = "$value",
            style = MaterialTheme.typography.titleSmall,
            color = color
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = textTertiary,
            fontSize = 10.sp
        )
    }
}

/**
 * Draws an 8 dp bar split by deep, light and REM minutes, with a percentage label for each stage
 * below it. Percentages are shares of the three stages only, not of the total duration shown in
 * the card.
 */
@Composable
private fun StageBar(deep: Int, light: Int, rem: Int) {
    // Clamped to 1 so that a missing summary (all three stages 0) does not divide by zero. In that
    // case every segment gets fraction 0 and every label reads 0%.
    val total = (deep + light + rem).coerceAtLeast(1)
    val deepScheme = LocalRingColors.current
    Column {
        // The pill clip rounds only the outer ends of the bar; the segments inside are plain
        // rectangles.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RingRadius.pill),
            horizontalArrangement = Arrangement.Start
        ) {
            // Each Box takes its share of deep+light+rem, in the order deep, light, REM; later Boxes
            // size against the width left by earlier ones.
            Box(modifier = Modifier.fillMaxWidth(deep.toFloat() / total).height(8.dp).background(deepScheme.sleepDeep))
            // This is light's share of the space left after deep. With deep=90, light=200 and
            // rem=60, deep takes 90/350 of the row and leaves 260/350; light takes 200/260 of
            // that, which is 200/350 of the row.
            Box(modifier = Modifier.fillMaxWidth(light.toFloat() / (light + rem).coerceAtLeast(1)).height(8.dp).background(deepScheme.sleepLight))
            // rem/rem is 1 whenever rem > 0, so REM fills whatever width remains. With rem = 0 the
            // fraction is 0/1 and the segment has no width.
            Box(modifier = Modifier.fillMaxWidth(rem.toFloat() / rem.coerceAtLeast(1)).height(8.dp).background(deepScheme.sleepRem))
        }
        Spacer(Modifier.height(5.dp))
        // SpaceBetween pins the deep label to the left edge and REM to the right whatever the
        // segment widths, so labels need not sit under their segments.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Integer division truncates each share, so the three labels can add up to less than
            // 100. For example, deep=90, light=200 and rem=60 give total=350 and labels of 25%,
            // 57% and 17%, which sum to 99.
            Text("深睡 ${deep * 100 / total}%", style = MaterialTheme.typography.labelSmall, color = deepScheme.sleepDeep, fontSize = 10.sp)
            Text("浅睡 ${light * 100 / total}%", style = MaterialTheme.typography.labelSmall, color = deepScheme.sleepLight, fontSize = 10.sp)
            Text("REM ${rem * 100 / total}%", style = MaterialTheme.typography.labelSmall, color = deepScheme.sleepRem, fontSize = 10.sp)
        }
    }
}
