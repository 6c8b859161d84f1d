/*
 * Holds one local user's profile, body measurements and sync bookkeeping as an immutable value.
 * Login status and guest status are derived from accountType. createGuest builds a fresh guest
 * with a random non-negative id and the 游客 nickname.
 */
package com.oblafen.ring.domain.user

import java.util.UUID

/** 本地用户账户数据模型 */
data class UserAccount(
    val userId: Long,
    val accountType: AccountType,
    val serverUserId: String? = null,
    val nickname: String? = null,
    @Suppress("unused")
    val phone: String? = null,
    val avatarUrl: String? = null,
    val height: Int? = null,
    val weight: Int? = null,
    val sex: Int? = null,
    val age: Int? = null,
    val skinColor: Int? = null,
    val pendingDeviceSync: Boolean = false,
    val revision: Long = 1L,
    val createdAt: Long,
    val updatedAt: Long
) {
    /**
     * A REGISTERED account whose serverUserId is null or blank still reports false, so both checks
     * must hold.
     */
    val isLoggedIn: Boolean
        get() = accountType == AccountType.REGISTERED && !serverUserId.isNullOrBlank()

    val isGuest: Boolean get() = accountType == AccountType.GUEST

    /**
     * Prints only whether a server id exists and masks the phone, so logging an account never
     * shows either value.
     */
    override fun toString(): String = "UserAccount(" +
        "userId=$userId, " +
        "accountType=$accountType, " +
        "hasServerIdentity=${!serverUserId.isNullOrBlank()}, " +
        "nickname=$nickname, " +
        "phone=<redacted>, " +
        "avatarUrl=$avatarUrl, " +
        "height=$height, " +
        "weight=$weight, " +
        "sex=$sex, " +
        "age=$age, " +
        "skinColor=$skinColor, " +
        "pendingDeviceSync=$pendingDeviceSync, " +
        "revision=$revision, " +
        "createdAt=$createdAt, " +
        "updatedAt=$updatedAt" +
        ")"

    companion object {
        /** 创建游客账户 */
        fun createGuest(): UserAccount {
            val now = System.currentTimeMillis()
            // Masking the UUID's high 64 bits with Long.MAX_VALUE clears the sign bit, so guest
            // ids fall in 0..Long.MAX_VALUE; createdAt and updatedAt share one timestamp.
            return UserAccount(
                userId = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE,
                accountType = AccountType.GUEST,
                nickname = "游客",
                createdAt = now,
                updatedAt = now
            )
        }
    }
}
