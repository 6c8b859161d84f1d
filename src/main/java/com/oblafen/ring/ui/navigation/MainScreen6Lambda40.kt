package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.ui.onboarding.UnitSetupScreen

@Composable
fun AnimatedContentScope.MainScreen6Lambda40(
    tabNavController: NavHostController,
    it: NavBackStackEntry,
) {
    val context = LocalContext.current
    // remember keeps one preferences object across recompositions, built on the application
    // context rather than the activity.
    val prefs = remember { UnitSettingsPreferences(context.applicationContext) }
    UnitSetupScreen(
        initialSettings = prefs.get(),
        hideBack = true,
        onNext = null,
        hideSkip = false,
        showLaterButton = false,
        isSaving = false,
        saveLabelOverride = true,
        onBack = { tabNavController.popBackStack() },
        onSave = { settings ->
            prefs.save(settings, isInitial = true)
            prefs.setSetupCompleted(true)
            RingApp.instance?.let { app ->
                app.userSettingsProvider.refresh()
                app.appDateProvider.refresh()
                // Saved with isInitial = true and setup marked complete; if RingApp.instance is
                // null, the save still happens but refreshes and sync are skipped.
                app.deviceSettingsSyncCoordinator.scheduleCurrentPendingSync("unit_settings_changed")
            }
        },
        onSkip = { },
    )
}
