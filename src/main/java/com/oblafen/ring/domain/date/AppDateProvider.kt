/*
 * Keeps the current calendar date as an observable flow and converts between epoch millis and date
 * keys. The date is computed in the zone the user settings provider reports. The flow only
 * advances when refresh is called: refresh reloads settings first, then recomputes today and emits
 * only if the date differs. Every conversion reads the zone again on each call, so results follow
 * whatever zone the settings resolve to at that moment.
 */
package com.oblafen.ring.domain.date

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.user.UserSettingsProvider
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppDateProvider(
    private val userSettingsProvider: UserSettingsProvider
) {
    private val _currentDateKey = MutableStateFlow(today())
    val currentDateKey: StateFlow<DateKey> = _currentDateKey.asStateFlow()

    /**
     * Runs after the flow has been seeded, because Kotlin runs initializers and init blocks in
     * declaration order.
     */
    init {
        logDateContext("initialized", _currentDateKey.value, changed = true)
    }

    fun refresh() {
        // Settings are reloaded before today() so the new zone is used; a zone change alone can
        // move the date by one day.
        userSettingsProvider.refresh()
        val today = today()
        val changed = _currentDateKey.value != today
        // The comparison also goes into the log line, so a refresh with no date change is still
        // recorded.
        if (changed) {
            _currentDateKey.value = today
        }
        logDateContext("settings_refreshed", today, changed)
    }

    fun today(): DateKey = DateKey.today(userSettingsProvider.currentZoneId())

    fun yesterday(): DateKey = today().plusDays(-1)

    fun dateKeyOf(timestamp: Long): DateKey {
        return DateKey.fromMillis(timestamp, userSettingsProvider.currentZoneId())
    }

    fun sleepDateOf(endTime: Long): DateKey = dateKeyOf(endTime)

    fun startOfDay(dateKey: DateKey): Long {
        return dateKey.toLocalDate()
            .atStartOfDay(userSettingsProvider.currentZoneId())
            .toInstant()
            .toEpochMilli()
    }

    /**
     * The end is the exclusive start of the next day, so on a day with a time shift the span
     * follows the zone's real length.
     */
    fun endOfDay(dateKey: DateKey): Long {
        return startOfDay(dateKey.plusDays(1))
    }

    /**
     * Compares the hour of day in the settings zone; with hour 6, 05:59 gives true and 06:00 gives
     * false.
     */
    fun isBeforeHourOfToday(hour: Int, nowMillis: Long = System.currentTimeMillis()): Boolean {
        return Instant.ofEpochMilli(nowMillis)
            .atZone(userSettingsProvider.currentZoneId())
            .toLocalTime()
            .hour < hour
    }

    private fun logDateContext(reason: String, dateKey: DateKey, changed: Boolean) {
        val settings = userSettingsProvider.currentSettings()
        AppLogger.i(
            "AppDateProvider",
            "app date context[$reason]: " +
                "timezoneSetting=${settings.timezoneId}, " +
                "resolvedZone=${userSettingsProvider.currentZoneId().id}, " +
                "currentDate=$dateKey, " +
                "dateChanged=$changed"
        )
    }
}
