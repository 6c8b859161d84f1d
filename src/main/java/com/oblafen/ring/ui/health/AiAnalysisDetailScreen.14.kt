package com.oblafen.ring.ui.health

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.core.common.UnitFormatter
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

@Composable
private fun MetricDetailItem(
    label: String,
    value: String,
    color: Color
) {
    val scheme = LocalRingColors.current

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(4.dp)
                .clip(RingRadius.pill)
                .background(color)
        )
        Spacer(modifier = Modifier.width(RingSpacing.sm))
        // The colon and trailing space are added here, so labels are passed without them.
        Text(
            text = "$label: ",
            style = MaterialTheme.typography.labelMedium,
            color = scheme.textTertiary
        )
        Text(
            text = value,
            style = MaterialTheme.typography.labelMedium,
            color = scheme.textPrimary
        )
    }
}

@Composable
private fun healthSummaryColor(score: Int?): Color {
    val scheme = LocalRingColors.current
    // Score bands: 70 and above is success, 40 to 69 accent, below 40 warning; 55 gives accent.
    // Null gets the tertiary text colour.
    return when {
        score == null -> scheme.textTertiary
        score >= 70 -> scheme.success
        score >= 40 -> scheme.accent
        else -> scheme.warning
    }
}

@Composable
private fun HealthHeartIcon(tint: Color) {
    // Decorative only: a null contentDescription keeps screen readers from announcing it.
    Image(
        painter = painterResource(R.drawable.ic_love),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        colorFilter = ColorFilter.tint(tint)
    )
}

// Values arrive encoded as "KIND|arg1[|arg2]"; unknown kinds are shown as they are.
@Composable
private fun localizeValue(
    raw: String,
    unitFormatter: UnitFormatter? = null
): String {
    // Blank input and the "--" placeholder are returned untouched before splitting, so they never
    // reach the kind lookup.
    if (raw.isBlank() || raw == "--") return raw
    val parts = raw.split("|")
    // A known kind must carry its arguments: a missing part throws IndexOutOfBoundsException and a
    // non-numeric one throws NumberFormatException. STEPS passes its argument through as text.
    return when (parts[0]) {
        "BPM" -> stringResource(R.string.ai_format_bpm, parts[1].toInt())
        "STEPS" -> stringResource(R.string.ai_format_steps, parts[1])
        "CALORIES" -> stringResource(R.string.ai_format_calories, parts[1].toInt())
        "DIST_METERS" -> unitFormatter
            ?.formatDistanceMeters(parts[1].toDouble())
            ?.let { stringResource(R.string.measure_value_with_unit, it.valueText, it.unitText) }
            ?: raw
        "SLEEP_DUR_HM" -> stringResource(R.string.ai_format_sleep_duration_hm, parts[1].toInt(), parts[2].toInt())
        "SLEEP_DUR_H" -> stringResource(R.string.ai_format_sleep_duration_h, parts[1].toInt())
        "SLEEP_DUR_M" -> stringResource(R.string.ai_format_sleep_duration_m, parts[1].toInt())
        "TEMP" -> unitFormatter
            ?.formatTemperatureCelsius(parts[1].toDouble())
            ?.let { it.valueText + it.unitText }
            ?: stringResource(R.string.ai_format_temperature, parts[1].toFloat())
        "PERCENT" -> stringResource(R.string.ai_format_percent, parts[1].toInt())
        else -> raw
    }
}

/**
 * Unlike localizeValue, an unrecognised status shows the no-data string rather than the raw value.
 */
@Composable
private fun localizeStatus(status: String): String = when (status) {
    "excellent" -> stringResource(R.string.ai_status_excellent)
    "good" -> stringResource(R.string.ai_status_good)
    "warning" -> stringResource(R.string.ai_status_warning)
    "attention" -> stringResource(R.string.ai_status_attention)
    else -> stringResource(R.string.common_no_data)
}

@Composable
private fun localizeAnalysisText(raw: String): String {
    // "__no_analysis__" is a sentinel swapped for localized text; any other string is shown
    // verbatim.
    return if (raw == "__no_analysis__") stringResource(R.string.ai_no_analysis_result) else raw
}
