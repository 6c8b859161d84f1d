/*
 * Remembers a handler for a chosen language tag. It saves the stored unit settings with only
 * languageTag replaced and all other fields kept. Then it refreshes the user settings and date
 * providers, and only after that applies the locale.
 */
package com.oblafen.ring.ui.navigation

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.UnitSettingsPreferences

@Composable
internal fun rememberLanguageSelectedAction(
    context: Context,
    app: RingApp,
): (String) -> Unit {
    return remember(context, app) {
        { languageTag: String ->
            val preferences = UnitSettingsPreferences(context.applicationContext)
            preferences.save(preferences.get().copy(languageTag = languageTag), pendingDeviceSync = false)
            app.userSettingsProvider.refresh()
            app.appDateProvider.refresh()
            AppLocaleManager.applyAndRecreateIfChanged(context, languageTag)
        }
    }
}
