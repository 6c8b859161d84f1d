package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.DailySummaryEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.ui.common.rememberAppTimeFormatter
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.surface2
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textSecondary
import com.oblafen.ring.ui.theme.textTertiary
import androidx.compose.runtime.remember

// region === 睡眠主卡片:评分 + 阶段条 ===

@Composable
private fun SleepScoreCard(
    summary: DailySummaryEntity?,
    totalMinutes: Int
) {
    val ringScheme = LocalRingColors.current
    // Splits the total into whole hours and leftover minutes. For example, 455 becomes 7 and 35.
    val totalH = totalMinutes / 60
    val totalM = totalMinutes % 60
    // 分段时长（秒 → 分钟）
    val deepMin = (summary?.deepSleepTimeAve ?: 0) / 60
    val lightMin = (summary?.lightSleepTimeAve ?: 0) / 60
    val remMin = (summary?.rapidEyeMovementTimeAve ?: 0) / 60
    // A null summary yields score 0, so the badge falls into the lowest colour and label bands.
    val score = summary?.sleepScore ?: 0
    val resilience = summary?.resilienceLevel ?: 0

    // The colour bands (85/70/55) and the label bands (90/70/50, at 67) use different cut-offs. A
    // score of 87 gets the success colour with the "good" label, and a score of 52 gets the danger
    // colour with the "fair" label.
    val scoreColor = when {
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
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = stringResource(R.string.sleep_total_duration_card_title),
                    style = MaterialTheme.typography.labelSmall,
                    color = textTertiary
                )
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
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = "$score",
                        style = MaterialTheme.typography.headlineLarge,
                        color = scoreColor,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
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

@Composable
private fun StageBar(deep: Int, light: Int, rem: Int) {
    // Clamped to 1 so that a missing summary (all three stages 0) does not divide by zero. In that
    // case every segment gets fraction 0 and every label reads 0%.
    val total = (deep + light + rem).coerceAtLeast(1)
    val deepScheme = LocalRingColors.current
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RingRadius.pill),
            horizontalArrangement = Arrangement.Start
        ) {
            // Each Box is sized with a fraction of deep+light+rem, in the order deep, light, REM.
            Box(modifier = Modifier.fillMaxWidth(deep.toFloat() / total).height(8.dp).background(deepScheme.sleepDeep))
            Box(modifier = Modifier.fillMaxWidth(light.toFloat() / total).height(8.dp).background(deepScheme.sleepLight))
            Box(modifier = Modifier.fillMaxWidth(rem.toFloat() / total).height(8.dp).background(deepScheme.sleepRem))
        }
        Spacer(Modifier.height(5.dp))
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

// region === 睡眠阶段时间轴卡 ===

@Composable
fun SleepChartCard(
    sessions: List<SleepSessionEntity>,
    stages: List<SleepStageEntity>,
    heartRates: List<HeartRateEntity>,
    bloodOxygens: List<BloodOxygenEntity>,
    hrvs: List<HrvEntity>,
    startTime: Long,
    endTime: Long
) {
    val chartColors = LocalRingColors.current
    // 按开始时间排序
    val sortedSessions = remember(sessions) { sessions.sortedBy { it.startTime } }
    val sortedStages = remember(stages) { stages.sortedBy { it.startTime } }
    // All labels are resolved before branching, because stringResource is composable and is read
    // once per composition here.
    val title = stringResource(R.string.sleep_stage_title)
    val noData = stringResource(R.string.sleep_no_data)
    val fallAsleepFormat = stringResource(R.string.sleep_fall_asleep_format)
    val wakeUpFormat = stringResource(R.string.sleep_wake_up_format)
    val deepLabel = stringResource(R.string.sleep_stage_deep)
    val lightLabel = stringResource(R.string.sleep_stage_light)
    val remLabel = stringResource(R.string.sleep_stage_rem)
    val awakeLabel = stringResource(R.string.sleep_stage_awake)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .background(surface2)
            .padding(14.dp)
    ) {
        Text(
            text = title,
            color = textPrimary,
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(Modifier.height(8.dp))
        // This check is what makes first() and last() at 292–293 safe. An empty session list never
        // reaches them.
        if (sortedSessions.isNotEmpty()) {
            // 睡眠阶段条图 —— 占满卡片宽度
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Stages are passed already sorted by start time. The heart-rate, oxygen and HRV
                // lists are passed as received.
                SleepStageChart(sortedSessions, sortedStages, heartRates, bloodOxygens, hrvs, startTime, endTime)
            }
            Spacer(Modifier.height(6.dp))
            // 入睡 / 醒来时间锚点
            val formatter = rememberAppTimeFormatter()
            // The fall-asleep anchor is the start of the earliest-starting session.
            val firstSession = sortedSessions.first()
            // The wake-up anchor is the end time of the session that starts last. Ordering is by
            // start time only.
            val lastSession = sortedSessions.last()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The resource string is used as a format pattern whose single argument is the
                // formatted month-day-time.
                Text(
                    text = fallAsleepFormat.format(formatter.formatMonthDayTime(firstSession.startTime)),
                    color = textTertiary,
                    fontSize = 10.sp
                )
                Text(
                    text = wakeUpFormat.format(formatter.formatMonthDayTime(lastSession.endTime)),
                    color = textTertiary,
                    fontSize = 10.sp
                )
            }
        } else {
            // This uses the same 160.dp height as the chart box, so the card keeps its height when
            // there is no data.
            Box(modifier = Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = noData,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Each legend entry is a colour and label pair, in the same deep, light, REM order as the
        // bar, followed by awake.
        val legendRingColors = listOf(
            chartColors.sleepDeep to deepLabel,
            chartColors.sleepLight to lightLabel,
            chartColors.sleepRem to remLabel,
            chartColors.sleepAwake to awakeLabel
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            legendRingColors.forEachIndexed { i, (c, lbl) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(RingRadius.pill).background(c))
                    Spacer(Modifier.width(6.dp))
                    Text(lbl, color = textTertiary, fontSize = 10.sp)
                }
                // The gap is added only between entries, so no trailing space follows the last
                // one.
                if (i < legendRingColors.size - 1) Spacer(Modifier.width(16.dp))
            }
        }
    }
}

// endregion
// endregion
