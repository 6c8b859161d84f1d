/*
 * Callable that reads the current time zone from the user settings provider each time it runs.
 */
package com.oblafen.ring

internal class ZoneIdProvider(
    private val ringApp: RingApp,
) : () -> java.time.ZoneId {
    override fun invoke(): java.time.ZoneId {
        return ringApp.userSettingsProvider.currentZoneId()
    }
}
