/*
 * Holds the legacy app state together with a user that may be null.
 */
package com.oblafen.ring.data.user

import com.oblafen.ring.domain.user.UserAccount

data class LegacyLocalData(
    val user: UserAccount?,
    val appState: AppState
)
