package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.ui.common.BottomWheelPickerDialog
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.WheelPickerOption
import com.oblafen.ring.ui.theme.LocalRingColors

@Composable
private fun LocalePickerDialogs(
    activePicker: UnitSetupPicker?,
    timezoneId: String,
    languageTag: String,
    onDismiss: () -> Unit,
    onTimezoneSelected: (String) -> Unit,
    onLanguageSelected: (String) -> Unit
) {
    when (activePicker) {
        // Wheel entries are keyed by option value, while the callback reports the option id, so
        // the two are mapped in both directions.
        UnitSetupPicker.Timezone -> BottomWheelPickerDialog(
            TIMEZONE_OPTIONS.map { WheelPickerOption(it.value, timezoneOptionLabel(it)) },
            timezonePickerValue(timezoneId),
            onDismiss,
            { value ->
                // Unknown wheel values fall back to the system timezone
                onTimezoneSelected(TIMEZONE_OPTIONS.firstOrNull { it.value == value }?.id ?: "SYSTEM")
            }
        )

        // Labels come from string resources, so they follow the current app locale at composition
        // time.
        UnitSetupPicker.Language -> BottomWheelPickerDialog(
            LANGUAGE_OPTIONS.map { WheelPickerOption(it.value, stringResource(it.labelRes)) },
            languagePickerValue(languageTag),
            onDismiss,
            { value ->
                // Unknown wheel values fall back to the system language
                onLanguageSelected(LANGUAGE_OPTIONS.firstOrNull { it.value == value }?.id ?: "SYSTEM")
            }
        )

        // No dialog is shown when no picker is active, and any other picker value renders nothing
        // from here.
        null -> Unit

        else -> Unit
    }
}

@Composable
private fun ValueRow(title: String, value: String, onClick: () -> Unit) {
    val c = LocalRingColors.current
    // The whole row is clickable and at least 64dp tall.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted inner row takes all the leftover width, which pushes the value and arrow to
        // the trailing edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = c.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        Text(value, color = c.accent, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.width(6.dp))
        // Back arrow mirrored horizontally to point forward
        Image(
            painterResource(R.drawable.ic_back),
            null,
            modifier = Modifier.size(13.dp)
                .scale(-1f, 1f),
            colorFilter = ColorFilter.tint(c.textTertiary)
        )
    }
    // The divider is emitted after the row rather than inside it, so every row brings its own
    // separator.
    RingDivider(color = c.dividerThin)
}
