package com.oblafen.ring.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblafen.ring.R
import com.oblafen.ring.data.user.UnitSettings
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing

// Members used here and declared elsewhere in the file:
//   private fun LocalePickerDialogs(picker: UnitSetupPicker?, timezoneId: String, languageTag: String, onDismiss: () -> Unit, onTimezoneSelected: (String) -> Unit, onLanguageSelected: (String) -> Unit)
//   private fun ValueRow(title: String, value: String, onClick: () -> Unit)
//   private fun timezoneLabel(timezoneId: String): String
//   private fun languageLabel(languageTag: String): String
private const val UNIT_SYSTEM_METRIC = 0
private const val UNIT_SYSTEM_IMPERIAL = 1

/**
 * "SYSTEM" is the follow-the-system choice, listed first so it heads the picker.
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
 * Uses the same "SYSTEM" entry as the timezone list.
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
    // Keyed on initialSettings, so passing new settings resets both picks and drops any unsaved
    // selection.
    var timezoneId by remember(initialSettings) { mutableStateOf(initialSettings.timezoneId) }
    var languageTag by remember(initialSettings) { mutableStateOf(initialSettings.languageTag) }
    // Null means no dialog is shown. Each selection callback below sets it back to null, closing
    // the dialog.
    var activePicker by remember { mutableStateOf<UnitSetupPicker?>(null) }
    // Not keyed on initialSettings, so only the first autoSave run of this composition is skipped.
    // A new initialSettings is then reported like any other change.
    var hasAutoSaveSnapshot by remember { mutableStateOf(false) }
    // Copying from initialSettings keeps every other field as passed in. Only the two locale
    // fields come from this screen.
    val currentSettings = initialSettings.copy(timezoneId = timezoneId, languageTag = languageTag)

    // With autoSave on, the first run is skipped so the starting values are not echoed back as a
    // change. Each later change of timezone or language is reported through onSettingsChange.
    // Turning autoSave on later reports the current values at once if a run was already skipped.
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
        // weight(1f) lets this part scroll while the button area stays at the bottom.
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

        if (showButton) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 22.dp, vertical = RingSpacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Hands over the current picks whether or not autoSave has already reported them.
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
            // Without a button, this still clears the navigation bar, so the list never ends under
            // it.
            Spacer(
                Modifier
                    .navigationBarsPadding()
                    .height(RingSpacing.lg),
            )
        }
    }

    // Placed after the Column so the dialogs are composed over the screen.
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
