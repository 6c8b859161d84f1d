/*
 * Parses only the digits of the saved measure interval, so "15 min" gives 15, and falls back to 30
 * when they don't parse.
 */
package com.oblafen.ring

internal class MeasureIntervalMinutes(
    private val app: RingApp,
) : () -> Int {
    override fun invoke(): Int =
        app.healthSettingsPreferences.getMeasureInterval()
            .filter(Char::isDigit)
            .toIntOrNull()
            ?: 30
}
