/*
 * Builds a UnitFormatter from the user's stored unit settings and the current locale, and converts
 * the integer-coded settings into display-unit enums. rememberUnitFormatter collects the settings
 * flow from the application object and caches the formatter, rebuilding it only when the settings
 * or the primary locale's language tag change.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.BloodSugarDisplayUnit
import com.oblafen.ring.core.common.DistanceDisplayUnit
import com.oblafen.ring.core.common.HeightDisplayUnit
import com.oblafen.ring.core.common.TemperatureDisplayUnit
import com.oblafen.ring.core.common.UnitFormatConfig
import com.oblafen.ring.core.common.UnitFormatter
import com.oblafen.ring.core.common.UricAcidDisplayUnit
import com.oblafen.ring.core.common.WeightDisplayUnit
import com.oblafen.ring.data.user.UnitSettings

import java.util.Locale

@Composable
fun rememberUnitFormatter(): UnitFormatter {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val app = remember { context.applicationContext as RingApp }
    val settings by app.userSettingsProvider.settings.collectAsStateWithLifecycle()
    // Uses the first configured locale and falls back to the JVM default.
    val locale = configuration.locales[0] ?: Locale.getDefault()
    return remember(settings, locale.toLanguageTag()) {
        UnitFormatter(settings.toUnitFormatConfig(), locale)
    }
}

fun UnitSettings.toUnitFormatConfig(): UnitFormatConfig {
    // Codes are matched against 1 (and 2 for weight); any other value selects the metric default.
    val distance = if (distanceUnit == 1) DistanceDisplayUnit.MILE else DistanceDisplayUnit.KILOMETER
    val weight = when (weightUnit) {
        1 -> WeightDisplayUnit.POUND
        2 -> WeightDisplayUnit.STONE
        else -> WeightDisplayUnit.KILOGRAM
    }
    // Height has no setting of its own: it follows distance, so miles imply inches and kilometres
    // imply centimetres.
    val height = when (distance) {
        DistanceDisplayUnit.KILOMETER -> HeightDisplayUnit.CENTIMETER
        DistanceDisplayUnit.MILE -> HeightDisplayUnit.INCH
    }
    val temperature = if (temperatureUnit == 1) TemperatureDisplayUnit.FAHRENHEIT else TemperatureDisplayUnit.CELSIUS
    val bloodSugar = if (bloodSugarUnit == 1) BloodSugarDisplayUnit.MG_DL else BloodSugarDisplayUnit.MMOL_L
    val uricAcid = if (uricAcidUnit == 1) UricAcidDisplayUnit.MG_DL else UricAcidDisplayUnit.UMOL_L
    // Arguments are positional, so their order must match the UnitFormatConfig constructor.
    return UnitFormatConfig(
        distance,
        weight,
        height,
        temperature,
        bloodSugar,
        uricAcid,
    )
}
