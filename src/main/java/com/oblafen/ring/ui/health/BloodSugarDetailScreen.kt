/*
 * Shows the blood sugar detail screen and the cards built around BloodSugarStatusCounts. The
 * screen observes the repository's readings for the query's time range and the stored daily
 * summaries for the selected day, but only once both a user id and a device id are known. It maps
 * each reading to a display record with a resolved status and hands everything to
 * SpotMetricDetailContent, which takes the day summary card as a slot. The other public
 * composables show counts, percentages or weighted stacked bars. All of them come from the same
 * normal, high and low triples, so labels, colors and order match across cards, and each is
 * wrapped in the same bordered card.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.BloodSugarDailySummaryEntity
import com.oblafen.ring.data.local.entity.BloodSugarFluctuationLevel
import com.oblafen.ring.data.local.entity.BloodSugarStatus
import com.oblafen.ring.data.local.entity.BloodSugarTrendLevel
import com.oblafen.ring.data.local.entity.BloodSugarTrendType
import com.oblafen.ring.ui.common.HealthDatePeriod
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.flowOf

/**
 * 血糖趋势详情：与血脂、尿酸详情同一版式；记录的状态取保存的 bloodSugarStatus，未知时按 mmol/L 重新判定。
 */
@Composable
fun BloodSugarDetailScreen(navController: NavHostController, mainViewModel: MainViewModel? = null) {
    val query = rememberMetricDetailQuery(mainViewModel, null)
    val userId = query.userId
    val deviceId = query.deviceId
    val (start, end) = query.bounds
    // The day after the end bound is passed as the third argument, together with the query's own
    // start and end times, which are the values the readings flow is queried with.
    val range = BloodSugarDateRange(start, end, end.plusDays(1), query.startTime, query.endTime)
    // Keying remember on the ids and the range means the repository flow is built again only when
    // one of them changes, not on every recomposition.
    val records by remember(userId, deviceId, range) {
        // Until both ids are known, a flow of one empty list stands in, so the screen shows no
        // readings instead of querying with a missing id.
        if (userId != null && deviceId != null) {
            query.app.healthRepository.observeBloodSugar(userId, deviceId, range.startTime, range.endTime)
        } else {
            flowOf(emptyList())
        }
    }.collectAsStateWithLifecycle(emptyList())
    // Reading the selected date here makes the composable recompose, and the summary flow be
    // rebuilt, when the user picks another day.
    val day = query.selectedDate.value
    val summaries by remember(userId, deviceId, day) {
        if (userId != null && deviceId != null) {
            // Summaries are asked for from the day's value up to the next day's value, so at most
            // the selected day's own entries come back.
            query.app.healthRepository.observeBloodSugarDailySummary(userId, deviceId, day.value, day.plusDays(1).value)
        } else {
            flowOf(emptyList())
        }
    }.collectAsStateWithLifecycle(emptyList())
    // Wrapping today in rememberUpdatedState gives the content one stable State whose value always
    // follows the latest query.today.
    val today = rememberUpdatedState(query.today)
    // The daySummary slot shows a card only in the DAY period and only when a summary whose
    // dateKey equals the selected day exists; otherwise it draws nothing.
    SpotMetricDetailContent(
        navController = navController,
        app = query.app,
        title = stringResource(R.string.bs_measure_title),
        records = records.map {
            // A stored status other than UNKNOWN is kept as is; an UNKNOWN reading is graded again
            // from its mmol/L value by BloodSugarStatus.fromMmol.
            val status = it.bloodSugarStatus.takeUnless { s -> s == BloodSugarStatus.UNKNOWN } ?: BloodSugarStatus.fromMmol(it.bloodSugarMmol)
            SpotMetricDisplayRecord(it.timestamp, status, it.measureMode, it.source)
        },
        range = range.startTime to range.endTime,
        period = query.period,
        selectedDate = query.selectedDate,
        today = today,
        daySummary = {
            if (query.period.value == HealthDatePeriod.DAY) summaries.firstOrNull { it.dateKey == day.value }?.let { BloodSugarDaySummaryCard(it) }
        },
    )
}

/** The selected day's stored summary (BloodSugarTrendCalculator): level, trend, fluctuation, valid readings and completeness. */
@Composable
private fun BloodSugarDaySummaryCard(summary: BloodSugarDailySummaryEntity) {
    val colors = LocalRingColors.current
    val ui = BloodSugarTrendUiSummary(
        levelText = stringResource(
            when (summary.bloodSugarLevel) {
                // Any level other than these three, unknown included, falls to the
                // insufficient-data text.
                BloodSugarTrendLevel.STABLE -> R.string.spot_metric_trend_level_stable
                BloodSugarTrendLevel.ATTENTION -> R.string.spot_metric_trend_level_attention
                BloodSugarTrendLevel.ABNORMAL -> R.string.bs_detail_level_abnormal
                else -> R.string.spot_metric_trend_level_insufficient
            },
        ),
        levelColor = when (summary.bloodSugarLevel) {
            // Colors follow the same split as the level text, with tertiary text color for
            // anything unmatched.
            BloodSugarTrendLevel.STABLE -> colors.success
            BloodSugarTrendLevel.ATTENTION -> colors.warning
            BloodSugarTrendLevel.ABNORMAL -> colors.danger
            else -> colors.textTertiary
        },
        trendText = stringResource(
            when (summary.trendType) {
                // Trend types outside the seven listed fall to the unknown trend text.
                BloodSugarTrendType.MOSTLY_NORMAL -> R.string.spot_metric_trend_mostly_normal
                BloodSugarTrendType.HIGH_TENDENCY -> R.string.spot_metric_trend_high
                BloodSugarTrendType.LOW_TENDENCY -> R.string.spot_metric_trend_low
                BloodSugarTrendType.CONTINUOUS_HIGH -> R.string.bs_detail_trend_continuous_high
                BloodSugarTrendType.CONTINUOUS_LOW -> R.string.bs_detail_trend_continuous_low
                BloodSugarTrendType.MIXED_FLUCTUATION -> R.string.spot_metric_trend_mixed
                BloodSugarTrendType.NIGHT_LOW_TENDENCY -> R.string.bs_detail_trend_night_low
                else -> R.string.spot_metric_trend_unknown
            },
        ),
        reasonTrendType = summary.trendType.takeUnless { it == BloodSugarTrendType.UNKNOWN },
        reasonText = stringResource(
            when (summary.fluctuationLevel) {
                // The fluctuation level supplies the reason text that follows the trend on the
                // card.
                BloodSugarFluctuationLevel.NONE -> R.string.bs_detail_fluctuation_none
                BloodSugarFluctuationLevel.MILD -> R.string.bs_detail_fluctuation_mild
                BloodSugarFluctuationLevel.MODERATE -> R.string.bs_detail_fluctuation_moderate
                BloodSugarFluctuationLevel.FREQUENT -> R.string.bs_detail_fluctuation_frequent
                else -> R.string.bs_detail_fluctuation_unknown
            },
        ),
        validCount = summary.validCount,
        completenessPercent = (summary.dataCompleteness * 100).roundToInt(),
    )
    // Completeness is stored as a fraction and shown as a rounded percent, so 0.874 appears as 87.
    BloodSugarCard {
        Text(stringResource(R.string.bs_detail_day_summary), color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(6.dp))
        Text(ui.levelText, color = ui.levelColor, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        // Trend and fluctuation share one line, joined by a middle dot.
        Text("${ui.trendText} · ${ui.reasonText}", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.bs_detail_day_summary_counts, ui.validCount, ui.completenessPercent), color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
    }
    // The gap below the card belongs to this composable, so it disappears together with the card
    // when no summary exists.
    Spacer(Modifier.height(16.dp))
}

/** Normal, high and low counts side by side. */
@Composable
fun BloodSugarStatusOverview(counts: BloodSugarStatusCounts) {
    val colors = LocalRingColors.current
    BloodSugarCard {
        // SpaceAround spreads the three status columns evenly across the card.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            statusParts(counts).forEach { (label, count, color) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(count.toString(), color = color, style = MaterialTheme.typography.headlineSmall)
                    Text(label, color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Share of each status over the whole month, as one stacked bar with percentages. */
@Composable
fun BloodSugarOverallDistributionCard(counts: BloodSugarStatusCounts) {
    val colors = LocalRingColors.current
    BloodSugarCard {
        StatusBar(counts, Modifier.fillMaxWidth().height(12.dp))
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Percentages use integer division and truncate, so 1 of 3 shows 33 and the three
            // parts can sum to less than 100; a zero total shows 0 for every part instead of
            // dividing by zero.
            statusParts(counts).forEach { (label, count, color) ->
                val percent = if (counts.total > 0) count * 100 / counts.total else 0
                Text("$label $percent%", color = color, style = MaterialTheme.typography.labelMedium)
            }
        }
        Spacer(Modifier.height(2.dp))
        // The total count of readings is shown under the bar.
        Text(stringResource(R.string.detail_count_format, counts.total), color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
    }
}

/** One stacked bar per day (week view) or per week (month view). */
@Composable
fun BloodSugarDistributionCard(title: String, rows: List<BloodSugarDistributionRow>) {
    val colors = LocalRingColors.current
    BloodSugarCard {
        Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
        rows.forEach { row ->
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each row supplies its own label width, so the bars in one card start at the same
                // x.
                Text(row.label, modifier = Modifier.width(row.labelWidth), color = colors.textSecondary, style = MaterialTheme.typography.labelMedium)
                // The bar takes all width left between the label and the fixed 32 dp count column.
                StatusBar(row.counts, Modifier.weight(1f).height(10.dp))
                Text(row.counts.total.toString(), modifier = Modifier.width(32.dp).padding(start = 8.dp), color = colors.textTertiary, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** The main findings, one line each. */
@Composable
fun BloodSugarMainFindingsCard(findings: List<String>) {
    val colors = LocalRingColors.current
    BloodSugarCard {
        findings.forEach { finding ->
            Text("• $finding", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 3.dp))
        }
    }
}

/**
 * Composable because the labels come from stringResource and the colors from LocalRingColors; the
 * order normal, high, low fixes segment and label order in every card.
 */
@Composable
private fun statusParts(counts: BloodSugarStatusCounts): List<Triple<String, Int, Color>> {
    val colors = LocalRingColors.current
    return listOf(
        Triple(stringResource(R.string.bs_detail_normal), counts.normal, colors.success),
        Triple(stringResource(R.string.bs_detail_high), counts.high, colors.warning),
        Triple(stringResource(R.string.bs_detail_low), counts.low, colors.info),
    )
}

/** Normal, high and low as weighted segments; an empty count shows the bare track. */
@Composable
private fun StatusBar(counts: BloodSugarStatusCounts, modifier: Modifier) {
    val colors = LocalRingColors.current
    // The track is clipped to a pill and filled with the divider color, which is all that shows
    // when every count is zero.
    Row(modifier.clip(RingRadius.pill).background(colors.dividerThin)) {
        // Zero counts are skipped because Compose rejects a weight that is not positive; 3 normal,
        // 1 high and 0 low gives two segments in a 3:1 ratio.
        statusParts(counts).forEach { (_, count, color) ->
            if (count > 0) Box(Modifier.weight(count.toFloat()).fillMaxHeight().background(color))
        }
    }
}

@Composable
private fun BloodSugarCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalRingColors.current
    // Clipping comes before the background so the surface color stays inside the rounded corners
    // that the border also follows.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, colors.dividerThin, RingRadius.lg)
            .background(colors.surface2)
            .padding(16.dp),
        content = content,
    )
}
