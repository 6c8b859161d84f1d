/*
 * Holds one snapshot of the user's region, time zone, language and unit choices. Each default
 * matches the fallback UnitSettingsPreferences.get uses for a missing key, so an empty store and a
 * fresh UnitSettings() agree.
 */
package com.oblafen.ring.data.user

data class UnitSettings(
    val regionCode: String = UnitSettingsPreferences.REGION_CN,
    val timezoneId: String = UnitSettingsPreferences.TIMEZONE_SYSTEM,
    val languageTag: String = UnitSettingsPreferences.LANGUAGE_SYSTEM,
    val distanceUnit: Int = UnitSettingsPreferences.DISTANCE_KM,
    val weightUnit: Int = UnitSettingsPreferences.WEIGHT_KG,
    val temperatureUnit: Int = UnitSettingsPreferences.TEMPERATURE_CELSIUS,
    val timeFormat: Int = UnitSettingsPreferences.TIME_FORMAT_24H,
    val bloodSugarUnit: Int = UnitSettingsPreferences.BLOOD_SUGAR_MMOL_L,
    val uricAcidUnit: Int = UnitSettingsPreferences.URIC_ACID_UMOL_L,
)
