/*
 * Reuses the onboarding unit setup screen as a settings page. Confirming saves the settings
 * flagged for device sync, marks setup completed, refreshes the app's user settings and date
 * providers, and asks the device settings sync coordinator to schedule the pending sync, tagged
 * with a reason string.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.ui.onboarding.UnitSetupScreen

@Composable
fun UnitSettingsRoute(tabNavController: NavHostController) {
    val context = LocalContext.current
    // One preferences object is kept per composition, built on the application context.
    val prefs = remember { UnitSettingsPreferences(context.applicationContext) }
    // Back only pops the tab back stack and saves nothing.
    UnitSetupScreen(
        settings = prefs.get(),
        showBack = true,
        buttonText = stringResource(R.string.common_confirm),
        onBack = { tabNavController.popBackStack() },
        onComplete = { settings ->
            prefs.save(settings, pendingDeviceSync = true)
            prefs.isSetupCompleted = true
            RingApp.instance?.let { app ->
                app.userSettingsProvider.refresh()
                app.appDateProvider.refresh()
                // Saved with a pending device sync and setup marked complete; if RingApp.instance is
                // null, the save still happens but refreshes and sync are skipped.
                app.deviceSettingsSyncCoordinator.scheduleCurrentPendingSync("unit_settings_changed")
            }
        },
    )
}
