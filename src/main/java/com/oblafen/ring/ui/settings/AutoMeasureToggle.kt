/*
 * Serves as the on/off callback for automatic measuring. It writes the new flag into its Compose
 * state, then passes that flag to persistHealthSettings together with the current step goal, sleep
 * goal, interval and wrist values, tagged "health_monitor_changed".
 */
package com.oblafen.ring.ui.settings

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.HealthSettingsPreferences

internal class AutoMeasureToggle(
    private val autoMeasureState: androidx.compose.runtime.MutableState<Boolean>,
    private val healthPrefs: HealthSettingsPreferences,
    private val app: RingApp,
    private val stepGoalState: androidx.compose.runtime.MutableState<String>,
    private val sleepGoalState: androidx.compose.runtime.MutableState<String>,
    private val measureIntervalState: androidx.compose.runtime.MutableState<String>,
    private val wristState: androidx.compose.runtime.MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Must run first: the call below reads autoMeasureState.value rather than the parameter,
        // so swapping the order would send the previous flag.
        autoMeasureState.value = value
        persistHealthSettings(
            preferences = healthPrefs,
            app = app,
            stepGoal = stepGoalState.value,
            sleepGoal = sleepGoalState.value,
            measureInterval = measureIntervalState.value,
            wristLeft = wristState.value,
            autoMeasureEnabled = autoMeasureState.value,
            reason = "health_monitor_changed",
        )
    }
}
