/*
 * Callback that marks Interval as the active picker by writing it into the shared state.
 */
package com.oblafen.ring.ui.settings

internal class SelectIntervalPicker(
    private val activePickerState: androidx.compose.runtime.MutableState<HealthSettingPicker?>,
) : () -> Unit {
    override fun invoke() {
        activePickerState.value = HealthSettingPicker.Interval
    }
}
