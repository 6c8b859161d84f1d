/*
 * Declares the user store: a StateFlow exposing the current account (null when none) plus suspend
 * operations that create guests, attach server identities, edit profile data and set or clear a
 * pending-device-sync marker. Most mutators report failure as a Result value rather than by
 * throwing. Two members have default bodies that refuse the operation, so an implementation must
 * override them to support guest switching or deleted-account cleanup.
 */
package com.oblafen.ring.domain.user

import kotlinx.coroutines.flow.StateFlow

/** 用户仓库接口 */
interface UserRepository {
    /** 当前用户状态流 */
    val currentUser: StateFlow<UserAccount?>

    /** 创建或获取当前用户（游客） */
    suspend fun ensureGuestAccount(forceNew: Boolean = false): UserAccount

    /**
     * The default never switches and never calls saveSession; it returns a failed Result wrapping
     * UnsupportedOperationException.
     */
    suspend fun switchGuestForLogin(
        expectedUser: UserAccount,
        serverUserId: String,
        saveSession: (UserAccount) -> Unit
    ): Result<UserAccount> = Result.failure(
        UnsupportedOperationException("Guest account switching is unavailable")
    )

    /**
     * Prepares the local account a login or registration lands on: the current user, or a new one
     * when there is none, carrying the server profile's body data.
     */
    suspend fun createLocalRegisteredAccount(
        profile: UserAccount?,
        onboardingCompleted: Boolean
    ): Result<UserAccount>

    /** 获取当前用户（可能为null） */
    suspend fun getCurrentUser(): UserAccount?

    /** Persist an already-issued server identity. */
    suspend fun updateServerIdentity(
        serverUserId: String,
        accountType: AccountType
    ): Result<UserAccount>

    @Deprecated(
        "Legacy phone mock. Email authentication must use EmailAuthRepository."
    )
    suspend fun register(phone: String, code: String): Result<UserAccount>

    @Deprecated(
        "Legacy phone mock. Email authentication must use EmailAuthRepository."
    )
    suspend fun login(phone: String, code: String): Result<UserAccount>

    @Deprecated(
        "Legacy phone mock. Email authentication must use EmailAuthRepository."
    )
    suspend fun bindPhone(phone: String, code: String): Result<UserAccount>

    suspend fun updateUserBodyInfo(
        nickname: String,
        height: Int,
        weight: Int,
        sex: Int,
        age: Int,
        skinColor: Int
    ): Result<UserAccount>

    suspend fun updateAvatarUrl(avatarUrl: String): Result<UserAccount>

    suspend fun updateUserBodyInfoWithSyncFlag(
        nickname: String,
        height: Int,
        weight: Int,
        sex: Int,
        age: Int,
        skinColor: Int
    ): Result<UserAccount>

    suspend fun markPendingDeviceSync()
    suspend fun clearPendingDeviceSync()

    suspend fun logout()

    /**
     * The default throws IllegalStateException via error(), unlike switchGuestForLogin's default,
     * so callers of a non-overriding implementation get an exception rather than a failed Result.
     */
    suspend fun forgetDeletedAccount() {
        error("Account deletion cleanup unavailable")
    }
}
