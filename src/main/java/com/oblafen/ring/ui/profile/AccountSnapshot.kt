/*
 * Immutable pair of a nullable UserAccount and a nullable bound email string.
 */
package com.oblafen.ring.ui.profile

import com.oblafen.ring.domain.user.UserAccount

internal data class AccountSnapshot(
    val user: UserAccount?,
    val boundEmail: String?,
)
