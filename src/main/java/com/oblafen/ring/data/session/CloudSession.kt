/*
 * Holds one signed-in cloud session, with both token expiries in milliseconds compared against
 * System.currentTimeMillis. The validity checks come in pairs: the no-argument forms read the
 * clock and delegate to the At forms, which take an explicit time. toString leaves out the ids and
 * the tokens.
 */
package com.oblafen.ring.data.session

import com.oblafen.ring.domain.user.AccountType
import java.util.UUID

data class CloudSession(
    val serverUserId: String,
    val localUserId: Long,
    val clientUserId: String,
    val accountType: AccountType,
    val email: String?,
    val accessToken: String,
    val accessTokenExpiresAt: Long,
    val refreshToken: String,
    val refreshTokenExpiresAt: Long,
    val generateMockData: Boolean = false
) {
    /**
     * A registered account passes with a null email or with any non-blank one, but a guest must
     * have a null email. clientUserId must parse as a UUID, and any other account type fails.
     */
    fun isStructurallyValid(): Boolean =
        serverUserId.isNotBlank() &&
            localUserId > 0L &&
            runCatching { UUID.fromString(clientUserId) }.isSuccess &&
            when (accountType) {
                AccountType.GUEST -> email == null
                AccountType.REGISTERED -> email?.isNotBlank() != false
                else -> false
            } &&
            accessToken.isNotBlank() &&
            accessTokenExpiresAt > 0L &&
            refreshToken.isNotBlank() &&
            refreshTokenExpiresAt > 0L

    fun isAccessTokenValid(): Boolean = isAccessTokenValidAt(System.currentTimeMillis())

    fun isAccessTokenExpiringSoon(): Boolean = isAccessTokenExpiringSoonAt(System.currentTimeMillis())

    fun isRefreshTokenValid(): Boolean = isRefreshTokenValidAt(System.currentTimeMillis())

    fun isAccessTokenValidAt(nowMillis: Long): Boolean {
        return accessToken.isNotEmpty() && nowMillis < accessTokenExpiresAt
    }

    /**
     * Returns true from 60 seconds before expiry onward. For example, with an expiry of 1,000,000
     * it is true for any now of 940,000 or later, including after expiry. It does not check that
     * the token is non-empty.
     */
    fun isAccessTokenExpiringSoonAt(nowMillis: Long): Boolean {
        return nowMillis >= accessTokenExpiresAt - ACCESS_TOKEN_REFRESH_WINDOW_MILLIS
    }

    fun isRefreshTokenValidAt(nowMillis: Long): Boolean {
        return refreshToken.isNotEmpty() && nowMillis < refreshTokenExpiresAt
    }

    fun belongsTo(localUserId: Long, clientUserId: String): Boolean {
        return this.localUserId == localUserId && this.clientUserId == clientUserId
    }

    override fun toString(): String {
        return "CloudSession(" +
            "accountType=$accountType, " +
            "hasEmail=${!email.isNullOrBlank()}, " +
            "accessToken=<redacted>, " +
            "refreshToken=<redacted>" +
            ")"
    }

    private companion object {
        const val ACCESS_TOKEN_REFRESH_WINDOW_MILLIS = 60_000L
    }
}
