package com.oblafen.ring

import com.oblafen.ring.data.session.SharedPreferencesRememberedEmailStore

/**
 * Function object that builds a new SharedPreferences-backed remembered-email store for the app on
 * every call.
 */
internal class RememberedEmailStoreFactory(
    private val app: RingApp
) : () -> SharedPreferencesRememberedEmailStore {
    override fun invoke(): SharedPreferencesRememberedEmailStore {
        return SharedPreferencesRememberedEmailStore(app)
    }
}
