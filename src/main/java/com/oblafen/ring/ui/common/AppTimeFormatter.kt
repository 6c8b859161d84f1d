/*
 * Builds an AppTimeFormatter for Compose from the user's time-format setting, the current zone and
 * the configuration's first locale. It rebuilds the formatter only when one of the three keys
 * changes. The zone is read again on each recomposition, so a zone change takes effect the next
 * time this recomposes.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.AppTimeFormatter

import java.util.Locale

@Composable
fun rememberAppTimeFormatter(): AppTimeFormatter {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val app = remember { context.applicationContext as RingApp }
    val settingsState = app.userSettingsProvider.settings.collectAsStateWithLifecycle()
    val locale = configuration.locales[0] ?: Locale.getDefault()
    val zoneId = app.userSettingsProvider.currentZoneId()

    return remember(
        settingsState.value.timeFormat,
        zoneId.id,
        locale.toLanguageTag(),
    ) {
        AppTimeFormatter(
            zoneId = zoneId,
            use24Hour = settingsState.value.timeFormat == 0,
            locale = locale,
        )
    }
}
