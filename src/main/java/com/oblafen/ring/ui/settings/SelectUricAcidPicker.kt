/*
 * Callback that marks UricAcid as the active picker by writing it into the shared state.
 */
package com.oblafen.ring.ui.settings

internal class SelectUricAcidPicker(
    private val activePickerState: androidx.compose.runtime.MutableState<HealthSettingPicker?>,
) : () -> Unit {
    override fun invoke() {
        activePickerState.value = HealthSettingPicker.UricAcid
    }
}
