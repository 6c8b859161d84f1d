package com.oblafen.ring.ui.health

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.domain.model.health.SleepScoreResult
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.dividerThin
import com.oblafen.ring.ui.theme.gold
import com.oblafen.ring.ui.theme.localRingColors
import com.oblafen.ring.ui.theme.textPrimary
import com.oblafen.ring.ui.theme.textSecondary
import com.oblafen.ring.ui.theme.textTertiary
import kotlin.math.abs

/**
 * Card showing total sleep as hours and minutes, an optional score, and the gap to targetMinutes.
 */
@Composable
fun SleepHeroCard(
    title: String,
    displayMinutes: Int,
    dateRangeText: String,
    targetMinutes: Int = 480, // 8 hours default
    sleepScore: SleepScoreResult? = null,
) {
    val scheme = localRingColors.current
    // Integer split, for example 455 becomes 7 h 35 m. A negative input would make both parts
    // negative, because division truncates toward zero.
    val h = displayMinutes / 60
    val m = displayMinutes % 60
    val hUnit = stringResource(R.string.sleep_unit_hour)
    val mUnit = stringResource(R.string.sleep_unit_minute)
    val scoreLabel = stringResource(R.string.sleep_score_label)
    val belowTargetFormat = stringResource(R.string.sleep_below_target_format)
    val aboveTargetFormat = stringResource(R.string.sleep_above_target_format)
    val formatHm = stringResource(R.string.detail_format_hm)
    val formatM = stringResource(R.string.detail_format_m)

    // 计算与目标的差值
    val diffMinutes = displayMinutes - targetMinutes
    // Exactly meeting the target (diff 0) counts as not below, so it uses the above-target format
    // and the success color with a zero duration.
    val isBelowTarget = diffMinutes < 0

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.lg)
            .border(1.dp, dividerThin, RingRadius.lg)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = textTertiary, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the duration take the remaining width, so the score column sits at
            // the right end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = h.toString(),
                    color = textPrimary,
                    style = MaterialTheme.typography.displayMedium,
                )
                // The units are bottom-aligned with the large digits, and the bottom padding lifts
                // them slightly off the row bottom.
                Text(
                    text = hUnit,
                    color = textSecondary,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                )
                Text(
                    text = m.toString(),
                    color = textPrimary,
                    style = MaterialTheme.typography.displayMedium,
                    modifier = Modifier.padding(start = 8.dp),
                )
                Text(
                    text = mUnit,
                    color = textSecondary,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                )
            }
            // The score column is omitted entirely when sleepScore is null.
            sleepScore?.let { score ->
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = score.score.toString(),
                        color = gold,
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    Text(
                        text = scoreLabel,
                        color = textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                dateRangeText,
                color = textTertiary,
                style = MaterialTheme.typography.labelMedium
            )
            // No hint is shown when there is no recorded sleep (0 minutes). Otherwise a
            // below-target hint would always appear.
            if (displayMinutes > 0) {
                // Only the magnitude is formatted; the direction comes from isBelowTarget. For
                // example, 390 vs 480 gives diff -90, which becomes 1 h 30 m below. 450 gives diff
                // -30, which becomes 0 h, so only formatM is used with 30.
                val absMinutes = abs(diffMinutes)
                val absH = absMinutes / 60
                val absM = absMinutes % 60
                val durationStr = if (absH > 0) String.format(formatHm, absH, absM) else String.format(formatM, absM)

                val hint = if (isBelowTarget) {
                    String.format(belowTargetFormat, durationStr)
                } else {
                    String.format(aboveTargetFormat, durationStr)
                }
                Text(
                    text = hint,
                    color = if (isBelowTarget) scheme.danger else scheme.successDeep,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
