/*
 * Shows an editable form of unit and locale settings, seeded from the settings passed in, and
 * hands the edited copy back either when the button is pressed or, with autoSave on, after each
 * change. UnitSetupScreen keeps one state value per field and merges them into nextSettings on
 * every composition, so the button and the autosave effect always send the same value. The
 * timezone and language rows set activePicker to open a dialog, and that dialog's callbacks write
 * the chosen value and clear the picker. CheckRow draws a label with its options and reports the
 * value of the option that was tapped.
 */
package com.oblafen.ring.ui.onboarding

import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.BuildConfig
import com.oblafen.ring.R
import com.oblafen.ring.data.user.UnitSettings
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

/**
 * Edits a local copy of settings. onComplete receives that copy only from the button, and only
 * when showButton is true. onSettingsChange receives it only while autoSave is true, and never for
 * the starting values. The show flags hide rows, but the hidden fields still travel unchanged in
 * the copy that is sent.
 */
@Composable
fun UnitSetupScreen(
    settings: UnitSettings = UnitSettings(),
    showBack: Boolean = false,
    buttonText: String? = null,
    showButton: Boolean = true,
    showLocaleRows: Boolean = true,
    showBloodSugarUnit: Boolean = true,
    autoSave: Boolean = false,
    onBack: () -> Unit = {},
    onSettingsChange: (UnitSettings) -> Unit = {},
    onComplete: (UnitSettings) -> Unit
) {
    val scheme = LocalRingColors.current
    // This local shadows the parameter, so a null buttonText falls back to the common_next string.
    val buttonText = buttonText ?: stringResource(R.string.common_next)
    // Time of first composition, measured against the first drawn frame
    val initialMs = remember { SystemClock.elapsedRealtime() }
    // Keyed on Unit, so this runs once each time the screen enters composition. It suspends until
    // the next frame and logs only in debug builds.
    LaunchedEffect(Unit) {
        withFrameNanos { nanos ->
            if (BuildConfig.DEBUG) {
                val totalMs = SystemClock.elapsedRealtime() - initialMs
                // nanos is a timestamp on the frame clock, not a span since initialMs. For
                // example, 5_000_000_000 ns logs as 5000 ms.
                val frameMs = nanos / 1_000_000
                Log.d("PerfDebug", "UnitSetupScreen first frame ${frameMs}ms total=${totalMs}ms")
            }
        }
    }
    // Every field state is keyed on settings. If the caller passes settings that are unequal to
    // the last ones, all seven fields reset to the new values and any unsent edits are discarded.
    var timezoneId by remember(settings) { mutableStateOf(settings.timezoneId) }
    var languageTag by remember(settings) { mutableStateOf(settings.languageTag) }
    var distanceUnit by remember(settings) { mutableIntStateOf(settings.distanceUnit) }
    var weightUnit by remember(settings) { mutableIntStateOf(settings.weightUnit) }
    var temperatureUnit by remember(settings) { mutableIntStateOf(settings.temperatureUnit) }
    var timeFormat by remember(settings) { mutableIntStateOf(settings.timeFormat) }
    var bloodSugarUnit by remember(settings) { mutableIntStateOf(settings.bloodSugarUnit) }
    // activePicker and hasAutoSaveSnapshot are not keyed, so they survive a change of settings.
    var activePicker by remember { mutableStateOf<UnitSetupPicker?>(null) }
    var hasAutoSaveSnapshot by remember { mutableStateOf(false) }
    // Built fresh on every composition. copy keeps any UnitSettings fields that this screen does
    // not edit.
    val nextSettings = settings.copy(
        timezoneId = timezoneId,
        languageTag = languageTag,
        distanceUnit = distanceUnit,
        weightUnit = weightUnit,
        temperatureUnit = temperatureUnit,
        timeFormat = timeFormat,
        bloodSugarUnit = bloodSugarUnit
    )

    // The first run only records the starting snapshot; later changes are saved.
    LaunchedEffect(nextSettings, autoSave) {
        // Trace with autoSave on: the first run only sets the flag. If the user then picks 12h,
        // timeFormat becomes 1, nextSettings no longer equals the old key, the effect restarts and
        // sends the new value. If the parent passes that value back, the fields reset to equal
        // values, the key is unchanged and nothing is sent again. When autoSave flips from false
        // to true, that first true run also records the snapshot without sending anything.
        if (!autoSave) return@LaunchedEffect
        if (hasAutoSaveSnapshot) {
            onSettingsChange(nextSettings)
        } else {
            hasAutoSaveSnapshot = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.bgMain)
    ) {
        // weight(1f) gives the scrolling area all height the bottom section leaves, so the button
        // stays pinned below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
        ) {
            Spacer(Modifier.height(RingSpacing.lg))
            RingTopBar(
                title = stringResource(R.string.unit_settings_title),
                onBack = onBack,
                showBack = showBack,
                horizontalPadding = 0.dp
            ) {
            }
            Spacer(Modifier.height(RingSpacing.xs))
            RingDivider(color = scheme.dividerThin)

            // Hiding these rows does not clear timezoneId or languageTag; they are still copied
            // into nextSettings.
            if (showLocaleRows) {
                ValueRow(
                    title = stringResource(R.string.locale_settings_timezone),
                    value = timezoneLabel(timezoneId),
                    onClick = { activePicker = UnitSetupPicker.Timezone }
                )
                ValueRow(
                    title = stringResource(R.string.locale_settings_language),
                    value = languageLabel(languageTag),
                    onClick = { activePicker = UnitSetupPicker.Language }
                )
            }
            CheckRow(
                label = stringResource(R.string.unit_settings_time_format),
                options = listOf(
                    UnitOption(stringResource(R.string.unit_time_format_24h), 0),
                    UnitOption(stringResource(R.string.unit_time_format_12h), 1)
                ),
                selected = timeFormat,
                onSelect = { timeFormat = it }
            )
            if (showBloodSugarUnit) {
                CheckRow(
                    label = stringResource(R.string.unit_settings_blood_sugar),
                    options = listOf(
                        UnitOption("mmol/L", 0),
                        UnitOption("mg/dL", 1)
                    ),
                    selected = bloodSugarUnit,
                    onSelect = { bloodSugarUnit = it }
                )
            }
            // The checked system is computed from distanceUnit alone. weightUnit and
            // temperatureUnit do not affect which option shows as checked.
            CheckRow(
                label = stringResource(R.string.unit_settings_system),
                options = listOf(
                    UnitOption(stringResource(R.string.unit_system_metric), 0),
                    UnitOption(stringResource(R.string.unit_system_imperial), 1)
                ),
                selected = unitSystemOf(distanceUnit),
                onSelect = {
                    if (it == 0) {
                        // Choosing a system sets all three units to the same code. Example: with
                        // distance 1, weight 0 and temperature 0, picking metric gives 0, 0, 0.
                        distanceUnit = 0
                        weightUnit = 0
                        temperatureUnit = 0
                    } else {
                        distanceUnit = 1
                        weightUnit = 1
                        temperatureUnit = 1
                    }
                }
            )
            // Receives the three units separately, so the summary shows whatever values were
            // passed in, even when the system row cannot express them as one system.
            UnitSummaryRow(
                distanceUnit = distanceUnit,
                weightUnit = weightUnit,
                temperatureUnit = temperatureUnit
            )
        }
        if (showButton) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 22.dp, vertical = RingSpacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Sends the nextSettings captured at the last composition. This does not depend on
                // autoSave, so with both on, the parent may get the same value twice.
                Button(
                    onClick = {
                        onComplete(nextSettings)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RingRadius.pill,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = scheme.accent,
                        contentColor = scheme.bgDeep
                    )
                ) {
                    Text(
                        text = buttonText,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        } else {
            // Keeps the navigation-bar inset and bottom spacing when the button is hidden.
            Spacer(
                Modifier
                    .navigationBarsPadding()
                    .height(RingSpacing.lg)
            )
        }
    }
    // Placed after the Column so that it draws above the form. Both selection callbacks also clear
    // activePicker, so at most one picker is open at a time.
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
        }
    )
}

// A single picker row: a title on the left, a spacer, and the option items on the right,
// followed by a thin divider.
@Composable
private fun CheckRow(
    label: String,
    options: List<UnitOption>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    val colors = LocalRingColors.current
    // heightIn keeps every row at least 64dp tall, so rows stay the same height when a label
    // wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed label and option widths (104dp and 170dp), with the weighted spacer between them,
        // align the options of every CheckRow on the right edge.
        Row(
            modifier = Modifier.width(104.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier.width(170.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An option shows as checked when its value equals selected. If none match, none
            // is checked. If several share it, all are.
            options.forEach { option ->
                UnitCheckOption(
                    option.label,
                    option.value == selected,
                    { onSelect(option.value) },
                )
            }
        }
    }
    // The divider sits outside the Row, so it spans the full width below it.
    RingDivider(color = colors.dividerThin)
}
