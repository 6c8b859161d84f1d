/*
 * Storage for a single encrypted session payload that is replaced whole, plus legacy-session and
 * explicit-logout checks.
 */
package com.oblafen.ring.data.session

interface EncryptedSessionStorage {
    fun read(): EncryptedSessionPayload?
    fun replace(payload: EncryptedSessionPayload): Boolean
    fun clear(): Boolean

    fun containsLegacySession(): Boolean

    fun isExplicitlyLoggedOut(): Boolean

    fun clearForLogout(): Boolean
}
