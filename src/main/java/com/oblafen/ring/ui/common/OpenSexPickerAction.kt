/*
 * Binds the picker-click callback into a no-argument action that always requests the sex picker.
 */
package com.oblafen.ring.ui.common

internal class OpenSexPickerAction(
    private val onPickerClick: (RingUserInfoPicker) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPickerClick(RingUserInfoPicker.Sex)
    }
}
