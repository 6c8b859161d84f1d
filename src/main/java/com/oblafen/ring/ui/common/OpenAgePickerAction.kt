/*
 * Binds the picker-click callback into a no-argument action that always requests the age picker.
 */
package com.oblafen.ring.ui.common

internal class OpenAgePickerAction(
    private val onPickerClick: (RingUserInfoPicker) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPickerClick(RingUserInfoPicker.Age)
    }
}
