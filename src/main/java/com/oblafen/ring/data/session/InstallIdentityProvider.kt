/*
 * Supplies a per-install client user id; resetting throws IllegalStateException unless an
 * implementation overrides it.
 */
package com.oblafen.ring.data.session

interface InstallIdentityProvider {
    fun getClientUserId(): String

    fun resetClientUserId(): String {
        error("Identity rotation is not supported")
    }
}

val InstallIdentityProvider.clientUserId: String get() = getClientUserId()
