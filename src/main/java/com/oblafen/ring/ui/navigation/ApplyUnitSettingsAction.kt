/*
 * Serves as a (UnitSettings) -> Unit callback that saves the settings, refreshes the RingApp
 * user-settings and date providers, then hands the language tag to AppLocaleManager.
 */
package com.oblafen.ring.ui.navigation

import android.content.Context
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.AppLocaleManager
import com.oblafen.ring.data.user.UnitSettings
import com.oblafen.ring.data.user.UnitSettingsPreferences

internal class ApplyUnitSettingsAction(
    private val unitPreferences: UnitSettingsPreferences,
    private val app: RingApp,
    private val context: Context
) : (UnitSettings) -> Unit {
    override fun invoke(settings: UnitSettings) {
        // Saving comes before both refresh calls, so the providers refresh only after the new
        // settings are stored.
        unitPreferences.save(settings, false)
        app.userSettingsProvider.refresh()
        app.appDateProvider.refresh()
        AppLocaleManager.applyAndRecreateIfChanged(context, settings.languageTag)
    }
}
