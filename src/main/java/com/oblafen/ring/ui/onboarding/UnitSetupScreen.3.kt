package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

// The selectable check option row and the helpers that turn timezone and language ids into labels
// and picker values. TIMEZONE_OPTIONS and LANGUAGE_OPTIONS are declared elsewhere in this file.
@Composable
private fun UnitCheckOption(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalRingColors.current
    // The whole row, box and label, is the tap target.
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RingRadius.xs)
                .background(if (selected) colors.accent.copy(alpha = 0.16f) else colors.surface1)
                .border(1.dp, if (selected) colors.accent else colors.borderMedium, RingRadius.xs),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Text("✓", color = colors.accent, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = if (selected) colors.accent else colors.textTertiary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun timezoneLabel(timezoneId: String): String {
    // Unknown ids show the first option's label, the same option timezonePickerValue picks.
    return timezoneOptionLabel(TIMEZONE_OPTIONS.firstOrNull { it.id == timezoneId } ?: TIMEZONE_OPTIONS.first())
}

@Composable
private fun timezoneOptionLabel(option: DisplayOption): String {
    // "SYSTEM" is not an id ZoneId.of accepts, so it shows its label alone, with no offset.
    if (option.id == "SYSTEM") return stringResource(option.labelRes)
    return stringResource(
        R.string.locale_timezone_display_format,
        stringResource(option.labelRes),
        currentUtcOffset(option.id),
    )
}

private fun currentUtcOffset(timezoneId: String): String {
    // The offset is taken at the current instant, so a zone with daylight saving shows a different
    // label across the year. ZoneId.of throws for an id it does not recognise.
    val offsetSeconds = ZoneId.of(timezoneId).rules.getOffset(Instant.now()).totalSeconds
    val absSeconds = abs(offsetSeconds)
    // Locale.ROOT keeps ASCII digits in every app language. For -12600 seconds: the sign is '-',
    // 12600/3600 = 3 and (12600%3600)/60 = 30, giving "-03:30".
    return String.format(
        Locale.ROOT,
        "%c%02d:%02d",
        if (offsetSeconds >= 0) '+' else '-',
        absSeconds / 3600,
        (absSeconds % 3600) / 60,
    )
}

private fun timezonePickerValue(timezoneId: String): Int {
    return (TIMEZONE_OPTIONS.firstOrNull { it.id == timezoneId } ?: TIMEZONE_OPTIONS.first()).value
}

@Composable
private fun languageLabel(languageTag: String): String {
    // Unknown tags fall back to the "zh-CN" entry. first throws if the list has no such entry.
    val option = LANGUAGE_OPTIONS.firstOrNull { it.id == languageTag }
        ?: LANGUAGE_OPTIONS.first { it.id == "zh-CN" }
    return stringResource(option.labelRes)
}

private fun languagePickerValue(languageTag: String): Int {
    return (LANGUAGE_OPTIONS.firstOrNull { it.id == languageTag } ?: LANGUAGE_OPTIONS.first()).value
}
