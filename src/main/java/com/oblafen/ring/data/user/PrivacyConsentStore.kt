/*
 * Persists a single privacy-consent flag in its own preferences file. It defaults to not accepted,
 * and accept writes synchronously and returns commit's success.
 */
package com.oblafen.ring.data.user

import android.content.Context

class PrivacyConsentStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun hasAccepted(): Boolean = preferences.getBoolean(KEY_ACCEPTED, false)

    fun accept(): Boolean = preferences.edit().putBoolean(KEY_ACCEPTED, true).commit()

    private companion object {
        const val PREFERENCES_NAME = "privacy_consent"
        const val KEY_ACCEPTED = "accepted"
    }
}
