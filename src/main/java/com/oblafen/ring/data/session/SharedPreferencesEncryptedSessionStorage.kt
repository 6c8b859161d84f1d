/*
 * Backs EncryptedSessionStorage with one SharedPreferences file that holds a ciphertext and IV
 * pair, an explicit-logout flag and a fixed set of legacy keys. Writes go through commit, so each
 * method reports whether the disk write succeeded. replace and clearForLogout wipe the whole file
 * first, so storing a payload drops the logout flag and logging out drops the payload.
 */
package com.oblafen.ring.data.session

import android.content.SharedPreferences

internal class SharedPreferencesEncryptedSessionStorage(
    private val preferences: SharedPreferences
) : EncryptedSessionStorage {

    override fun read(): EncryptedSessionPayload? {
        val ciphertext = preferences.getString(KEY_PAYLOAD_CIPHERTEXT, null)
        val initializationVector = preferences.getString(KEY_PAYLOAD_IV, null)
        // Returns null only when both halves are absent; a half-written pair comes back with the
        // missing part as an empty string instead.
        if (ciphertext == null && initializationVector == null) return null
        return EncryptedSessionPayload(
            ciphertext = ciphertext ?: "",
            initializationVector = initializationVector ?: ""
        )
    }

    override fun replace(payload: EncryptedSessionPayload): Boolean = preferences.edit()
        .clear()
        .putString(KEY_PAYLOAD_CIPHERTEXT, payload.ciphertext)
        .putString(KEY_PAYLOAD_IV, payload.initializationVector)
        .commit()

    override fun isExplicitlyLoggedOut(): Boolean = preferences.getBoolean(KEY_LOGGED_OUT, false)

    override fun clearForLogout(): Boolean = preferences.edit()
        .clear()
        .putBoolean(KEY_LOGGED_OUT, true)
        .commit()

    /**
     * Removes the payload and legacy keys but keeps the logout flag, unlike clearForLogout.
     */
    override fun clear(): Boolean {
        val editor = preferences.edit()
            .remove(KEY_PAYLOAD_CIPHERTEXT)
            .remove(KEY_PAYLOAD_IV)

        LEGACY_KEYS.forEach(editor::remove)

        return editor.commit()
    }

    override fun containsLegacySession(): Boolean = LEGACY_KEYS.any(preferences::contains)

    private companion object {
        const val KEY_LOGGED_OUT = "explicitly_logged_out"
        const val KEY_PAYLOAD_CIPHERTEXT = "session_payload_ciphertext_v1"
        const val KEY_PAYLOAD_IV = "session_payload_iv_v1"
        val LEGACY_KEYS = setOf(
            "server_user_id",
            "access_token",
            "access_token_expires_at",
            "refresh_token_cipher",
            "refresh_token_iv",
            "refresh_token_expires_at",
            "client_user_id",
            "account_type"
        )
    }
}
