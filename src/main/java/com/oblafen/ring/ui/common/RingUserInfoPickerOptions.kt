/*
 * Bundles one wheel-picker option list per profile field, and optionsFor picks the list for a
 * given RingUserInfoPicker so one picker can serve every field.
 */
package com.oblafen.ring.ui.common

data class RingUserInfoPickerOptions(
    val sexOptions: List<WheelPickerOption>,
    val heightOptions: List<WheelPickerOption>,
    val weightOptions: List<WheelPickerOption>,
    val ageOptions: List<WheelPickerOption>,
    val skinColorOptions: List<WheelPickerOption>,
) {
    /**
     * The when is exhaustive, so a new enum entry must be mapped here.
     */
    fun optionsFor(picker: RingUserInfoPicker): List<WheelPickerOption> = when (picker) {
        RingUserInfoPicker.Sex -> sexOptions
        RingUserInfoPicker.Height -> heightOptions
        RingUserInfoPicker.Weight -> weightOptions
        RingUserInfoPicker.Age -> ageOptions
        RingUserInfoPicker.SkinColor -> skinColorOptions
    }
}
