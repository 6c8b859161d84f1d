/*
 * Maps each supported workout kind to a stored string, a display label and an SDK integer code,
 * with lookups by either key.
 */
package com.oblafen.ring.domain.sport

enum class AppSportType(
    val dbValue: String,
    val displayName: String,
    val sdkSportType: Int,
) {
    OUTDOOR_WALK("outdoor_walk", "户外行走", 16),
    INDOOR_WALK("indoor_walk", "室内行走", 17),
    OUTDOOR_RUN("outdoor_run", "户外跑步", 15),
    INDOOR_RUN("indoor_run", "室内跑步", 14),
    OUTDOOR_CYCLE("outdoor_cycle", "户外骑行", 3),
    INDOOR_CYCLE("indoor_cycle", "室内骑行", 19);

    companion object {
        fun fromDbValue(dbValue: String): AppSportType? =
            entries.firstOrNull { it.dbValue == dbValue }

        fun fromSdkType(sdkSportType: Int): AppSportType? =
            entries.firstOrNull { it.sdkSportType == sdkSportType }

        /**
         * This never returns null: an SDK code with no entry becomes "unknown_" plus the code, so
         * 99 gives "unknown_99", which fromDbValue then maps back to null.
         */
        fun dbValueFromSdkType(sdkSportType: Int): String =
            fromSdkType(sdkSportType)?.dbValue ?: "unknown_$sdkSportType"
    }
}
