/*
 * Chooses list or grid layout for health metrics and converts it to and from a preference string.
 */
package com.oblafen.ring.ui.health

internal enum class HealthMetricLayoutMode {
    LIST,
    GRID;

    fun toPreferenceValue(): String = when (this) {
        LIST -> "list"
        GRID -> "grid"
    }

    companion object {
        fun fromPreferenceValue(value: String): HealthMetricLayoutMode {
            // Any value other than "grid" falls back to LIST.
            return if (value == "grid") GRID else LIST
        }
    }
}
