/*
 * Stored session fields matched against the local identity, plus flags telling whether each token
 * is usable.
 */
package com.oblafen.ring.domain.auth

import com.oblafen.ring.domain.user.AccountType

data class AuthSessionSnapshot(
    val localUserId: Long,
    val serverUserId: String,
    val clientUserId: String,
    val accountType: AccountType,
    val hasValidAccessToken: Boolean,
    val hasValidRefreshToken: Boolean
)
