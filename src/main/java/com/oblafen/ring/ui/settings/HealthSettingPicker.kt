/*
 * Names the health setting pickers; the Select callbacks write these values.
 */
package com.oblafen.ring.ui.settings

internal enum class HealthSettingPicker {
    Interval,
    StepGoal,
    SleepGoal,
    BloodPressure,
    BloodLipid,
    UricAcid,
}
