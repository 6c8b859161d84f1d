/*
 * Pairs the user account with its app-state flags as one bootstrap result.
 */
package com.oblafen.ring.data.user

import com.oblafen.ring.domain.user.UserAccount

data class LocalIdentitySnapshot(
    val user: UserAccount,
    val appState: AppState,
)
