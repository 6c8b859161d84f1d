/*
 * Lists the reasons an ECG measurement may be judged invalid, plus VALID, each with a message
 * string resource.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.R

internal enum class EcgInvalidReason(val resId: Int) {
    ELECTRODE_OFF(R.string.ecg_electrode_not_contact),
    ELECTRODE_ABNORMAL(R.string.ecg_electrode_abnormal),
    AI_PARSE_FAILED(R.string.ecg_invalid_ai_parse_failed),
    STOP_UNCONFIRMED(R.string.ecg_invalid_stop_unconfirmed),
    NO_WAVE(R.string.ecg_invalid_no_wave),
    SHORT_DURATION(R.string.ecg_invalid_short_duration),
    LOW_AMPLITUDE(R.string.ecg_invalid_low_amplitude),
    AI_INSUFFICIENT(R.string.ecg_invalid_ai_insufficient),
    VALID(R.string.ecg_invalid_valid);

    /**
     * True only for SHORT_DURATION, AI_INSUFFICIENT and NO_WAVE. The electrode, parse, stop and
     * amplitude reasons and VALID return false.
     */
    fun isInsufficientReason(): Boolean {
        return this == SHORT_DURATION || this == AI_INSUFFICIENT || this == NO_WAVE
    }
}
