/*
 * Binds the picker-click callback into a no-argument action that always requests the weight
 * picker.
 */
package com.oblafen.ring.ui.common

internal class OpenWeightPickerAction(
    private val onPickerClick: (RingUserInfoPicker) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPickerClick(RingUserInfoPicker.Weight)
    }
}
