/*
 * Local user record compared with a stored session; serverUserId may be null.
 */
package com.oblafen.ring.domain.auth

import com.oblafen.ring.domain.user.AccountType

data class AuthLocalIdentity(
    val localUserId: Long,
    val serverUserId: String?,
    val accountType: AccountType
)
