/*
 * Three-way support state stored as text; fromValue reads it back.
 */
package com.oblafen.ring.data.ble.model

enum class CapabilityState(val value: String) {
    UNKNOWN("UNKNOWN"),
    SUPPORTED("SUPPORTED"),
    UNSUPPORTED("UNSUPPORTED");

    companion object {
        /**
         * Null or unrecognised text falls back to UNKNOWN instead of failing.
         */
        fun fromValue(value: String?): CapabilityState =
            entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
