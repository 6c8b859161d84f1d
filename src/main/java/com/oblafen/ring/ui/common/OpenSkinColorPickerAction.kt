/*
 * Binds the picker-click callback into a no-argument action that always requests the skin color
 * picker.
 */
package com.oblafen.ring.ui.common

internal class OpenSkinColorPickerAction(
    private val onPickerClick: (RingUserInfoPicker) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPickerClick(RingUserInfoPicker.SkinColor)
    }
}
