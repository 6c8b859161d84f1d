package com.oblafen.ring.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.ui.onboarding.LocaleSetupScreen

@Composable
fun AnimatedContentScope.MainScreen6Lambda41(
    tabNavController: NavHostController,
    it: NavBackStackEntry,
) {
    val context = LocalContext.current
    // One preferences object per composition, built on the application context rather than the
    // activity.
    val prefs = remember { UnitSettingsPreferences(context.applicationContext) }
    LocaleSetupScreen(
        initialSettings = prefs.get(),
        hideBack = true,
        onNext = null,
        hideSkip = false,
        saveLabelOverride = true,
        onBack = { tabNavController.popBackStack() },
        onSave = { settings ->
            prefs.save(settings, isInitial = false)
            RingApp.instance?.let { app ->
                app.userSettingsProvider.refresh()
                // Unlike unit setup, saves with isInitial = false and schedules no sync. The
                // locale is applied last, even when RingApp.instance is null.
                app.appDateProvider.refresh()
            }
            AppLocaleManager.applyAndRecreateIfChanged(context, settings.languageTag)
        },
        onSkip = { },
    )
}
