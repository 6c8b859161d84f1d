/*
 * Binds the picker-click callback into a no-argument action that always requests the height
 * picker.
 */
package com.oblafen.ring.ui.common

internal class OpenHeightPickerAction(
    private val onPickerClick: (RingUserInfoPicker) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPickerClick(RingUserInfoPicker.Height)
    }
}
