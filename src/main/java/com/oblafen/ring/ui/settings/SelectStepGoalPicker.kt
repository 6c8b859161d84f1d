/*
 * Callback that marks StepGoal as the active picker by writing it into the shared state.
 */
package com.oblafen.ring.ui.settings

internal class SelectStepGoalPicker(
    private val activePickerState: androidx.compose.runtime.MutableState<HealthSettingPicker?>,
) : () -> Unit {
    override fun invoke() {
        activePickerState.value = HealthSettingPicker.StepGoal
    }
}
