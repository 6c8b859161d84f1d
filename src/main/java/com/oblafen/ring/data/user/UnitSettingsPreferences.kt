/*
 * Stores UnitSettings in one private SharedPreferences file, together with a pending-device-sync
 * flag and a setup-completed flag. get rebuilds a UnitSettings key by key, falling back to the
 * companion defaults, and save writes every field in one edit. A save marks the settings pending
 * unless told otherwise, and setPendingDeviceSync sets or clears that flag on its own.
 */
package com.oblafen.ring.data.user

import android.content.Context
import android.content.SharedPreferences

class UnitSettingsPreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each field is read separately, so a store holding only some keys yields a mix of saved
     * values and defaults. The elvis after getString keeps the String fields non-null, because
     * getString is typed as nullable.
     */
    fun get(): UnitSettings {
        return UnitSettings(
            regionCode = prefs.getString(KEY_REGION_CODE, REGION_CN) ?: REGION_CN,
            timezoneId = prefs.getString(KEY_TIMEZONE_ID, TIMEZONE_SYSTEM) ?: TIMEZONE_SYSTEM,
            languageTag = prefs.getString(KEY_LANGUAGE_TAG, LANGUAGE_SYSTEM) ?: LANGUAGE_SYSTEM,
            distanceUnit = prefs.getInt(KEY_DISTANCE_UNIT, DISTANCE_KM),
            weightUnit = prefs.getInt(KEY_WEIGHT_UNIT, WEIGHT_KG),
            temperatureUnit = prefs.getInt(KEY_TEMPERATURE_UNIT, TEMPERATURE_CELSIUS),
            timeFormat = prefs.getInt(KEY_TIME_FORMAT, TIME_FORMAT_24H),
            bloodSugarUnit = prefs.getInt(KEY_BLOOD_SUGAR_UNIT, BLOOD_SUGAR_MMOL_L),
            uricAcidUnit = prefs.getInt(KEY_URIC_ACID_UNIT, URIC_ACID_UMOL_L),
        )
    }

    /**
     * All fields and the flag are put in one editor, so they are applied together. apply writes to
     * disk in the background, while later get calls on this same file see the new values at once.
     * Pass false to store values without marking them pending.
     */
    fun save(settings: UnitSettings, pendingDeviceSync: Boolean = true) {
        prefs.edit()
            .putString(KEY_REGION_CODE, settings.regionCode)
            .putString(KEY_TIMEZONE_ID, settings.timezoneId)
            .putString(KEY_LANGUAGE_TAG, settings.languageTag)
            .putInt(KEY_DISTANCE_UNIT, settings.distanceUnit)
            .putInt(KEY_WEIGHT_UNIT, settings.weightUnit)
            .putInt(KEY_TEMPERATURE_UNIT, settings.temperatureUnit)
            .putInt(KEY_TIME_FORMAT, settings.timeFormat)
            .putInt(KEY_BLOOD_SUGAR_UNIT, settings.bloodSugarUnit)
            .putInt(KEY_URIC_ACID_UNIT, settings.uricAcidUnit)
            .putBoolean(KEY_PENDING_DEVICE_SYNC, pendingDeviceSync)
            .apply()
    }

    /**
     * This reads false until save or setPendingDeviceSync has stored the flag.
     */
    fun isPendingDeviceSync(): Boolean = prefs.getBoolean(KEY_PENDING_DEVICE_SYNC, false)

    fun setPendingDeviceSync(pending: Boolean) {
        prefs.edit().putBoolean(KEY_PENDING_DEVICE_SYNC, pending).apply()
    }

    /**
     * A fresh store reads false. The setter writes through with apply, so this object caches
     * nothing.
     */
    var isSetupCompleted: Boolean
        get() = prefs.getBoolean(KEY_SETUP_COMPLETED, false)
        set(completed) {
            prefs.edit().putBoolean(KEY_SETUP_COMPLETED, completed).apply()
        }

    companion object {
        const val REGION_CN = "CN"
        const val REGION_US = "US"
        const val REGION_GB = "GB"

        const val TIMEZONE_SHANGHAI = "Asia/Shanghai"
        const val TIMEZONE_HONG_KONG = "Asia/Hong_Kong"
        const val TIMEZONE_TAIPEI = "Asia/Taipei"
        const val TIMEZONE_TOKYO = "Asia/Tokyo"
        const val TIMEZONE_SINGAPORE = "Asia/Singapore"
        const val TIMEZONE_SYDNEY = "Australia/Sydney"
        const val TIMEZONE_LONDON = "Europe/London"
        const val TIMEZONE_NEW_YORK = "America/New_York"
        const val TIMEZONE_LOS_ANGELES = "America/Los_Angeles"
        /**
         * TIMEZONE_SYSTEM and LANGUAGE_SYSTEM are stored markers rather than real zone IDs or
         * language tags. They are the defaults for timezoneId and languageTag.
         */
        const val TIMEZONE_SYSTEM = "SYSTEM"

        const val LANGUAGE_ZH_CN = "zh-CN"
        const val LANGUAGE_ZH_TW = "zh-TW"
        const val LANGUAGE_EN_US = "en-US"
        const val LANGUAGE_SYSTEM = "SYSTEM"

        /**
         * Unit choices are stored as these ints, and the groups reuse the same numbers. For
         * example, 0 is both DISTANCE_KM and WEIGHT_KG, so a value only has meaning together with
         * its key.
         */
        const val DISTANCE_KM = 0
        const val DISTANCE_MILE = 1

        const val WEIGHT_KG = 0
        const val WEIGHT_LB = 1
        const val WEIGHT_ST = 2

        const val TEMPERATURE_CELSIUS = 0
        const val TEMPERATURE_FAHRENHEIT = 1

        const val TIME_FORMAT_24H = 0
        const val TIME_FORMAT_12H = 1

        const val BLOOD_SUGAR_MMOL_L = 0
        const val BLOOD_SUGAR_MG_DL = 1

        const val URIC_ACID_UMOL_L = 0
        const val URIC_ACID_MG_DL = 1

        /**
         * Persisted data is found under the file name and these key names. Renaming any of them
         * makes the existing values read back as defaults.
         */
        private const val PREFS_NAME = "unit_settings_prefs"
        private const val KEY_REGION_CODE = "region_code"
        private const val KEY_TIMEZONE_ID = "timezone_id"
        private const val KEY_LANGUAGE_TAG = "language_tag"
        private const val KEY_PENDING_DEVICE_SYNC = "pending_device_sync"
        private const val KEY_DISTANCE_UNIT = "distance_unit"
        private const val KEY_WEIGHT_UNIT = "weight_unit"
        private const val KEY_TEMPERATURE_UNIT = "temperature_unit"
        private const val KEY_TIME_FORMAT = "time_format"
        private const val KEY_BLOOD_SUGAR_UNIT = "blood_sugar_unit"
        private const val KEY_URIC_ACID_UNIT = "uric_acid_unit"
        private const val KEY_SETUP_COMPLETED = "setup_completed"
    }
}
