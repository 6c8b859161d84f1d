/*
 * Keeps the latest unit settings from preferences in a StateFlow, reloaded only by refresh, and
 * resolves their timezone to a ZoneId.
 */
package com.oblafen.ring.data.user

import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UserSettingsProvider(
    private val preferences: UnitSettingsPreferences,
) {
    private val _settings = MutableStateFlow(preferences.get())
    val settings: StateFlow<UnitSettings> = _settings.asStateFlow()

    fun refresh() {
        // Collectors get a new emission only if the reloaded settings differ from the current
        // ones.
        _settings.value = preferences.get()
    }

    fun currentSettings(): UnitSettings = settings.value

    fun currentZoneId(): ZoneId {
        val timezoneId = currentSettings().timezoneId
        return if (timezoneId == "SYSTEM" || timezoneId.isBlank()) {
            ZoneId.systemDefault()
        } else {
            // An id that ZoneId.of rejects falls back to the system zone instead of throwing.
            runCatching { ZoneId.of(timezoneId) } .getOrElse { ZoneId.systemDefault() }
        }
    }
}
