/*
 * Reuses the onboarding locale setup screen as a settings page, with a back button and a confirm
 * label. Confirming persists the settings, refreshes the app's user settings and date providers,
 * and then hands the chosen language tag to AppLocaleManager.
 */
package com.oblafen.ring.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.ui.onboarding.LocaleSetupScreen

@Composable
fun LocaleSettingsRoute(tabNavController: NavHostController) {
    val context = LocalContext.current
    // remember keeps one preferences object across recompositions, and it is built on the
    // application context rather than the composable's own context.
    val prefs = remember { UnitSettingsPreferences(context.applicationContext) }
    // initialSettings is read with prefs.get() on every recomposition, not only once.
    LocaleSetupScreen(
        initialSettings = prefs.get(),
        showBack = true,
        buttonText = stringResource(R.string.common_confirm),
        onBack = { tabNavController.popBackStack() },
        onComplete = { settings ->
            prefs.save(settings, pendingDeviceSync = false)
            RingApp.instance?.let { app ->
                app.userSettingsProvider.refresh()
                // Unlike unit setup, saves with no pending device sync and schedules none. The
                // locale is applied last, even when RingApp.instance is null.
                app.appDateProvider.refresh()
            }
            AppLocaleManager.applyAndRecreateIfChanged(context, settings.languageTag)
        },
    )
}
