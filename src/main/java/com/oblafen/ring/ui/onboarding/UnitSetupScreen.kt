/*
 * Builds the onboarding step where the user picks a language and a timezone, along with shared row
 * widgets and a compact unit summary. LocaleSetupScreen keeps timezoneId and languageTag as
 * remembered state seeded from initialSettings and shows each one through ValueRow. Tapping a row
 * sets activePicker, and LocalePickerDialogs then opens the matching wheel dialog, writes the
 * chosen id back and clears activePicker. Ids are turned into wheel values and labels through
 * TIMEZONE_OPTIONS and LANGUAGE_OPTIONS, and an unknown id falls back to the first, "SYSTEM",
 * entry. When autoSave is on, every change after the first composition is reported through
 * onSettingsChange, and the button hands the merged settings to onComplete.
 */
package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.data.user.UnitSettings
import com.oblafen.ring.ui.common.BottomWheelPickerDialog
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.WheelPickerOption
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

// Members used here and declared further down in the file (also used by UnitSetupScreen):
//   internal fun LocalePickerDialogs(picker: UnitSetupPicker?, timezoneId: String, languageTag: String, onDismiss: () -> Unit, onTimezoneSelected: (String) -> Unit, onLanguageSelected: (String) -> Unit)
//   internal fun ValueRow(title: String, value: String, onClick: () -> Unit)
//   internal fun timezoneLabel(timezoneId: String): String
//   internal fun languageLabel(languageTag: String): String
private const val UNIT_SYSTEM_METRIC = 0
/**
 * These 0 and 1 values line up with what unitSystemOf returns: 1 when the distance unit is 1,
 * which UnitSummaryRow shows as miles, and 0 otherwise.
 */
private const val UNIT_SYSTEM_IMPERIAL = 1

/**
 * Each entry pairs a wheel value, a stored id and a label resource, and the values run 0 to 9 in
 * list order. Every id except "SYSTEM" is passed to ZoneId.of when labels are built, so a new
 * entry needs a valid zone id or label building throws. The first entry is the fallback for
 * unknown ids in every lookup below.
 */
private val TIMEZONE_OPTIONS = listOf(
    DisplayOption(0, "SYSTEM", R.string.locale_follow_system),
    DisplayOption(1, "Asia/Shanghai", R.string.locale_timezone_beijing),
    DisplayOption(2, "Asia/Hong_Kong", R.string.locale_timezone_hong_kong),
    DisplayOption(3, "Asia/Taipei", R.string.locale_timezone_taipei),
    DisplayOption(4, "Asia/Singapore", R.string.locale_timezone_singapore),
    DisplayOption(5, "Asia/Tokyo", R.string.locale_timezone_tokyo),
    DisplayOption(6, "Europe/London", R.string.locale_timezone_london),
    DisplayOption(7, "America/New_York", R.string.locale_timezone_new_york),
    DisplayOption(8, "America/Los_Angeles", R.string.locale_timezone_los_angeles),
    DisplayOption(9, "Australia/Sydney", R.string.locale_timezone_sydney),
)

/**
 * Same layout as the timezone list, with language tags as ids. The "SYSTEM" entry at value 0 is
 * the fallback for any tag not listed here.
 */
private val LANGUAGE_OPTIONS = listOf(
    DisplayOption(0, "SYSTEM", R.string.locale_follow_system),
    DisplayOption(1, "zh-CN", R.string.locale_language_zh_cn),
    DisplayOption(2, "zh-TW", R.string.locale_language_zh_tw),
    DisplayOption(3, "en-US", R.string.locale_language_en),
)

/** Locale settings step: timezone and language. */
@Composable
fun LocaleSetupScreen(
    initialSettings: UnitSettings = UnitSettings(),
    showBack: Boolean = false,
    buttonText: String? = null,
    showButton: Boolean = true,
    autoSave: Boolean = false,
    onBack: () -> Unit = {},
    onSettingsChange: (UnitSettings) -> Unit = {},
    onComplete: (UnitSettings) -> Unit,
) {
    val colors = LocalRingColors.current
    val resolvedButtonText = buttonText ?: stringResource(R.string.common_next)
    // Keying remember on initialSettings resets both local picks whenever the caller passes
    // different settings, so edits made before that are dropped.
    var timezoneId by remember(initialSettings) { mutableStateOf(initialSettings.timezoneId) }
    var languageTag by remember(initialSettings) { mutableStateOf(initialSettings.languageTag) }
    // Null means no dialog is open. This state is not keyed, so an open picker stays open when
    // initialSettings changes.
    var activePicker by remember { mutableStateOf<UnitSetupPicker?>(null) }
    var hasAutoSaveSnapshot by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition: copy keeps all other fields of initialSettings and overrides
    // only the two locale fields.
    val currentSettings = initialSettings.copy(timezoneId = timezoneId, languageTag = languageTag)

    // Restarts whenever currentSettings changes by equality or autoSave flips. The first run with
    // autoSave only sets the flag, so the values the screen opened with are not echoed back. For
    // example, opening on Asia/Tokyo and then picking Europe/London reports only London. The flag
    // is never cleared, so turning autoSave off and on again reports the current settings right
    // away.
    LaunchedEffect(currentSettings, autoSave) {
        if (!autoSave) return@LaunchedEffect
        if (!hasAutoSaveSnapshot) {
            hasAutoSaveSnapshot = true
        } else {
            onSettingsChange(currentSettings)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bgMain),
    ) {
        // weight(1f) gives the scrolling rows all height left over by the bottom area, which keeps
        // the button pinned below them.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
        ) {
            Spacer(Modifier.height(RingSpacing.lg))
            RingTopBar(
                title = stringResource(R.string.locale_settings_title),
                onBack = onBack,
                showBack = showBack,
                horizontalPadding = 0.dp,
                actions = {},
            )
            Spacer(Modifier.height(RingSpacing.xs))
            RingDivider(color = colors.dividerThin)
            ValueRow(
                title = stringResource(R.string.locale_settings_language),
                value = languageLabel(languageTag),
                onClick = { activePicker = UnitSetupPicker.Language },
            )
            ValueRow(
                title = stringResource(R.string.locale_settings_timezone),
                value = timezoneLabel(timezoneId),
                onClick = { activePicker = UnitSetupPicker.Timezone },
            )
        }

        // With the button hidden, the spacer keeps the same navigation-bar inset and bottom gap.
        if (showButton) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 22.dp, vertical = RingSpacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Passes this composition's settings, including picks not yet reported, whether or
                // not autoSave is on.
                Button(
                    onClick = { onComplete(currentSettings) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RingRadius.pill,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.accent,
                        contentColor = colors.bgDeep,
                    ),
                ) {
                    Text(
                        text = resolvedButtonText,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        } else {
            Spacer(
                Modifier
                    .navigationBarsPadding()
                    .height(RingSpacing.lg),
            )
        }
    }

    // Sits after the layout Column and shows a dialog only while activePicker is non-null. Each
    // selection callback stores the id and then closes the picker.
    LocalePickerDialogs(
        picker = activePicker,
        timezoneId = timezoneId,
        languageTag = languageTag,
        onDismiss = { activePicker = null },
        onTimezoneSelected = {
            timezoneId = it
            activePicker = null
        },
        onLanguageSelected = {
            languageTag = it
            activePicker = null
        },
    )
}

@Composable
internal fun LocalePickerDialogs(
    picker: UnitSetupPicker?,
    timezoneId: String,
    languageTag: String,
    onDismiss: () -> Unit,
    onTimezoneSelected: (String) -> Unit,
    onLanguageSelected: (String) -> Unit
) {
    when (picker) {
        // Wheel keys are the DisplayOption values, and labels include the current UTC offset. The
        // starting value comes from timezonePickerValue, so an unknown stored id opens on the
        // SYSTEM entry.
        UnitSetupPicker.Timezone -> BottomWheelPickerDialog(
            TIMEZONE_OPTIONS.map { WheelPickerOption(it.value, timezoneOptionLabel(it)) },
            timezonePickerValue(timezoneId),
            onDismiss,
            { value ->
                // Unknown wheel values fall back to the system timezone
                onTimezoneSelected(TIMEZONE_OPTIONS.firstOrNull { it.value == value }?.id ?: "SYSTEM")
            }
        )

        // Language labels are plain string resources. The starting value comes from
        // languagePickerValue, which also falls back to the SYSTEM entry.
        UnitSetupPicker.Language -> BottomWheelPickerDialog(
            LANGUAGE_OPTIONS.map { WheelPickerOption(it.value, stringResource(it.labelRes)) },
            languagePickerValue(languageTag),
            onDismiss,
            { value ->
                // Unknown wheel values fall back to the system language
                onLanguageSelected(LANGUAGE_OPTIONS.firstOrNull { it.value == value }?.id ?: "SYSTEM")
            }
        )

        null -> Unit

        else -> Unit
    }
}

@Composable
internal fun ValueRow(title: String, value: String, onClick: () -> Unit) {
    val c = LocalRingColors.current
    // The whole row, at least 64dp tall, is the tap target. The title row takes the leftover
    // width, which pushes the value and arrow to the right edge.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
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
    // Drawn after every row, so stacked ValueRows come out separated by thin lines.
    RingDivider(color = c.dividerThin)
}

// The selectable check option row and the helpers that turn timezone and language ids into labels
// and picker values. TIMEZONE_OPTIONS and LANGUAGE_OPTIONS are declared elsewhere in this file.
@Composable
internal fun UnitCheckOption(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalRingColors.current
    // The component only reflects selected and forwards clicks without toggling anything, so the
    // caller owns the selection state. Selection drives the fill, border, check mark and label
    // colour together.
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
internal fun timezoneLabel(timezoneId: String): String {
    // An id missing from the list shows the SYSTEM label rather than failing.
    return timezoneOptionLabel(TIMEZONE_OPTIONS.firstOrNull { it.id == timezoneId } ?: TIMEZONE_OPTIONS.first())
}

@Composable
private fun timezoneOptionLabel(option: DisplayOption): String {
    // "SYSTEM" is not a zone id, so it skips the offset lookup and shows only its label.
    if (option.id == "SYSTEM") return stringResource(option.labelRes)
    // The format resource receives the city label and an offset such as "+09:00" for Asia/Tokyo.
    return stringResource(
        R.string.locale_timezone_display_format,
        stringResource(option.labelRes),
        currentUtcOffset(option.id),
    )
}

private fun currentUtcOffset(timezoneId: String): String {
    // The offset is taken at the current instant, so zones with daylight saving, such as
    // Europe/London, show either +00:00 or +01:00 depending on when the label is built.
    val offsetSeconds = ZoneId.of(timezoneId).rules.getOffset(Instant.now()).totalSeconds
    val absSeconds = abs(offsetSeconds)
    // Worked example: an offset of -25200 seconds gives absSeconds 25200, which is 7 hours and 0
    // minutes, so the result is "-07:00". An offset of 19800 would give "+05:30". Locale.ROOT
    // keeps the digits ASCII whatever the device locale is.
    return String.format(
        Locale.ROOT,
        "%c%02d:%02d",
        if (offsetSeconds >= 0) '+' else '-',
        absSeconds / 3600,
        (absSeconds % 3600) / 60,
    )
}

private fun timezonePickerValue(timezoneId: String): Int {
    // Maps a stored id to its wheel value, and an unknown id maps to 0, the SYSTEM entry.
    return (TIMEZONE_OPTIONS.firstOrNull { it.id == timezoneId } ?: TIMEZONE_OPTIONS.first()).value
}

@Composable
internal fun languageLabel(languageTag: String): String {
    // Unknown tags show the first option's label, the same option languagePickerValue picks.
    val option = LANGUAGE_OPTIONS.firstOrNull { it.id == languageTag }
        ?: LANGUAGE_OPTIONS.first()
    return stringResource(option.labelRes)
}

private fun languagePickerValue(languageTag: String): Int {
    // Same lookup as the timezone version, so an unknown tag starts the wheel at 0.
    return (LANGUAGE_OPTIONS.firstOrNull { it.id == languageTag } ?: LANGUAGE_OPTIONS.first()).value
}

@Composable
internal fun UnitSummaryRow(distanceUnit: Int, weightUnit: Int, temperatureUnit: Int) {
    val scheme = LocalRingColors.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(scheme.surface1.copy(alpha = 0.42f))
                .padding(end = RingSpacing.sm),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UnitSummaryItem(
            stringResource(R.string.unit_summary_distance),
            if (distanceUnit == 1) {
                "mi"
            } else {
                "km"
            },
        )
        UnitSummaryItem(
            stringResource(R.string.unit_summary_weight),
            when (weightUnit) { 2 -> "st"; 1 -> "lb"; else -> "kg" },
        )
        // Height follows the distance unit.
        UnitSummaryItem(
            stringResource(R.string.unit_summary_height),
            if (distanceUnit == 1) {
                "in"
            } else {
                "cm"
            },
        )
        UnitSummaryItem(
            stringResource(R.string.unit_summary_temperature),
            if (temperatureUnit == 1) {
                "°F"
            } else {
                "°C"
            },
        )
    }
    RingDivider(color = scheme.dividerThin)
}

@Composable
private fun UnitSummaryItem(
    label: String,
    value: String,
) {
    val scheme = LocalRingColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, color = scheme.textTertiary, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.width(6.dp))
        Text(text = value, color = scheme.accent, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Collapses a distance unit into 1 or 0: only 1 gives 1, and any other code, including 2 or a
 * negative value, gives 0.
 */
internal fun unitSystemOf(distanceUnit: Int) = if (distanceUnit == 1) 1 else 0
