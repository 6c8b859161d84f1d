/*
 * Serves as the callback for the wrist choice, where true means left. It stores the value in its
 * Compose state, then passes it to persistHealthSettings with the current goals, interval and
 * auto-measure flag, tagged "wrist_changed".
 */
package com.oblafen.ring.ui.settings

import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.HealthSettingsPreferences

internal class WristToggle(
    private val wristState: androidx.compose.runtime.MutableState<Boolean>,
    private val healthPrefs: HealthSettingsPreferences,
    private val app: RingApp,
    private val stepGoalState: androidx.compose.runtime.MutableState<String>,
    private val sleepGoalState: androidx.compose.runtime.MutableState<String>,
    private val measureIntervalState: androidx.compose.runtime.MutableState<String>,
    private val autoMeasureState: androidx.compose.runtime.MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Updated before the call because wristLeft is read from wristState.value; reversing the
        // two steps would send the old side.
        wristState.value = value
        persistHealthSettings(
            preferences = healthPrefs,
            app = app,
            stepGoal = stepGoalState.value,
            sleepGoal = sleepGoalState.value,
            measureInterval = measureIntervalState.value,
            wristLeft = wristState.value,
            autoMeasureEnabled = autoMeasureState.value,
            reason = "wrist_changed",
        )
    }
}
