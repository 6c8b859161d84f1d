/*
 * Turns three measurement flags into one action state, then maps that state to the string resource
 * for the button label.
 */
package com.oblafen.ring.ui.health

import androidx.annotation.StringRes
import com.oblafen.ring.R

fun measurementActionState(
    isMeasuring: Boolean,
    hasResult: Boolean,
    hasFailed: Boolean
): MeasurementActionState = when {
    isMeasuring -> MeasurementActionState.MEASURING
    hasResult -> MeasurementActionState.COMPLETED
    hasFailed -> MeasurementActionState.FAILED
    else -> MeasurementActionState.IDLE
}

/**
 * The when has no else branch, so a new enum constant will not compile until it gets its own label
 * here.
 */
@StringRes
fun measurementActionLabelRes(state: MeasurementActionState): Int = when (state) {
    MeasurementActionState.IDLE -> R.string.measure_action_start
    MeasurementActionState.MEASURING -> R.string.measure_action_stop
    MeasurementActionState.COMPLETED -> R.string.measure_action_done
    MeasurementActionState.FAILED -> R.string.measure_action_retry
}
