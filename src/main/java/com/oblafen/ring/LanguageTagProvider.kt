/*
 * Callable that reads the language tag from the user's current settings each time it runs.
 */
package com.oblafen.ring

internal class LanguageTagProvider(
    private val ringApp: RingApp,
) : () -> String {
    override fun invoke(): String {
        return ringApp.userSettingsProvider.currentSettings().languageTag
    }
}
