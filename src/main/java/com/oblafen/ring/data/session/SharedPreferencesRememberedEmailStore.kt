/*
 * Keeps one remembered email in private SharedPreferences, passing it through AuthFormValidator
 * normalization and validation on both save and load.
 */
package com.oblafen.ring.data.session

import android.content.Context
import com.oblafen.ring.domain.auth.AuthFormValidator

class SharedPreferencesRememberedEmailStore(
    context: Context
) : RememberedEmailStore {
    private val preferences =
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )

    /**
     * A stored value that no longer validates reads as null.
     */
    override fun load(): String? = normalizeValidEmail(preferences.getString(KEY_EMAIL, null))

    override fun save(email: String?) {
        // Null or invalid input returns without writing, so the previous email stays; apply writes
        // asynchronously.
        val normalizedEmail = normalizeValidEmail(email) ?: return
        preferences.edit()
            .putString(KEY_EMAIL, normalizedEmail)
            .apply()
    }

    private fun normalizeValidEmail(email: String?): String? =
        email?.let { rawEmail -> AuthFormValidator.normalizeEmail(rawEmail) }
            ?.takeIf(AuthFormValidator::isValidEmail)

    private companion object {
        const val PREFERENCES_NAME = "remembered_auth_email"
        const val KEY_EMAIL = "email"
    }
}
