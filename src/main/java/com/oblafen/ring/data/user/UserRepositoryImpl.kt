/*
 * Keeps the current user account in memory as a StateFlow and writes every change through the
 * profile DAO before publishing it. Most public methods pass a copy transform to mutateOrCreate,
 * which, under one mutex, takes the current account (or a fallback), applies the transform and
 * hands the result to persist. persist upserts on the io dispatcher, reads the current row back,
 * checks it equals what was written and only then publishes it. The login switch takes the same
 * mutex but commits through a DAO swap. Most transforms add one to revision and stamp updatedAt.
 */
package com.oblafen.ring.data.user

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.UserProfileDao
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.domain.user.UserRepository
import com.oblafen.ring.domain.user.UserSkinColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UserRepositoryImpl(
    private val userProfileDao: UserProfileDao,
    private val dispatcherProvider: DispatcherProvider,
    initialUser: UserAccount,
    private val appStateRepository: AppStateRepository? = null,
    private val onBodyInfoSaved: suspend (UserAccount) -> Unit = {},
) : UserRepository {
    // Starts at initialUser; only forgetDeletedAccount sets it to null, and persist or the login
    // switch replace it.
    private val _currentUser = MutableStateFlow<UserAccount?>(initialUser)
    override val currentUser: StateFlow<UserAccount?> = _currentUser.asStateFlow()
    // Serializes every read-transform-write sequence so two edits cannot both start from the same
    // revision; kotlinx Mutex is not reentrant, so code holding it must only call persist, never
    // another locking method.
    private val accountMutationMutex = Mutex()

    // Reads without the lock, so it can return the value from before a mutation that is still
    // running.
    override suspend fun getCurrentUser(): UserAccount? = _currentUser.value

    override suspend fun ensureGuestAccount(forceNew: Boolean): UserAccount {
        return accountMutationMutex.withLock {
            // With forceNew a fresh guest is persisted and replaces any current user; otherwise an
            // existing user is returned untouched.
            if (forceNew) {
                persist(UserAccount.createGuest())
            } else {
                _currentUser.value ?: persist(UserAccount.createGuest())
            }
        }
    }

    override suspend fun switchGuestForLogin(
        expectedUser: UserAccount,
        serverUserId: String,
        saveSession: (UserAccount) -> Unit,
    ): Result<UserAccount> = accountMutationMutex.withLock {
        withContext(dispatcherProvider.io) {
            // Cancellation propagates; any other exception becomes a failed Result.
            try {
                // Fails with IllegalStateException if the current user changed since the caller
                // read expectedUser, or is not a guest; the catch below turns this into a failed
                // Result.
                check(_currentUser.value == expectedUser && expectedUser.isGuest)
                // Rejects a blank id and one equal to the guest's existing server id.
                require(serverUserId.isNotBlank() && serverUserId != expectedUser.serverUserId)
                val replacement = UserAccount.createGuest().copy(
                    accountType = AccountType.REGISTERED,
                    serverUserId = serverUserId,
                    nickname = null,
                )
                // saveSession receives the replacement as built here, while the in-memory user
                // becomes whatever the DAO returns.
                val committed = userProfileDao.switchCurrentForLogin(
                    expected = expectedUser.toEntity(),
                    replacement = replacement.toEntity(),
                    saveSession = { saveSession(replacement) },
                ).toDomain()
                _currentUser.value = committed
                Result.success(committed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * An existing current user is kept (a guest known to the server is switched later by
     * switchGuestForLogin) and only takes the profile's body data. With no current user the
     * profile, or a new guest, becomes the current user and the app state starts with
     * [onboardingCompleted].
     */
    override suspend fun createLocalRegisteredAccount(
        profile: UserAccount?,
        onboardingCompleted: Boolean,
    ): Result<UserAccount> {
        // Set inside the transform, which runs under the lock, so it reflects whether a current
        // user existed at that moment.
        var created = false
        // The fallback is used only when there is no current user; with profile null and no
        // current user, a new guest is copied onto itself with revision 1 higher.
        val result = mutateOrCreate(profile ?: UserAccount.createGuest()) {
            created = _currentUser.value == null
            it.copy(
                nickname = profile?.nickname ?: it.nickname,
                height = profile?.height ?: it.height,
                weight = profile?.weight ?: it.weight,
                sex = profile?.sex ?: it.sex,
                age = profile?.age ?: it.age,
                revision = it.revision + 1,
                updatedAt = System.currentTimeMillis(),
            )
        }
        // Example: if a current user already existed, created stays false and onboardingCompleted
        // is ignored; it is also skipped when saving failed.
        if (created && result.isSuccess) appStateRepository?.setOnboardingCompleted(onboardingCompleted)
        return result
    }

    override suspend fun updateServerIdentity(
        serverUserId: String,
        accountType: AccountType,
    ): Result<UserAccount> = mutate {
        // Thrown inside runCatching, so a blank id yields a failed Result and nothing is written.
        require(serverUserId.isNotBlank()) { "服务端用户标识不能为空" }
        it.copy(
            accountType = accountType,
            serverUserId = serverUserId,
            revision = it.revision + 1,
            updatedAt = System.currentTimeMillis(),
        )
    }

    @Deprecated("Legacy phone mock. Email authentication must use EmailAuthRepository.")
    override suspend fun login(phone: String, code: String): Result<UserAccount> = mutate {
        it.copy(
            accountType = AccountType.REGISTERED,
            nickname = "用户$phone",
            phone = phone,
            revision = it.revision + 1,
            updatedAt = System.currentTimeMillis(),
        )
    }

    @Deprecated("Legacy phone mock. Email authentication must use EmailAuthRepository.")
    override suspend fun register(phone: String, code: String): Result<UserAccount> {
        // Delegates to login, so registering and logging in give the same account.
        return login(phone = phone, code = code)
    }

    @Deprecated("Legacy phone mock. Email authentication must use EmailAuthRepository.")
    override suspend fun bindPhone(phone: String, code: String): Result<UserAccount> = mutate {
        // Only a guest can bind a phone; a registered account gets a failed Result.
        if (it.accountType == AccountType.REGISTERED) error("已是注册账号")
        it.copy(
            accountType = AccountType.REGISTERED,
            phone = phone,
            revision = it.revision + 1,
            updatedAt = System.currentTimeMillis(),
        )
    }
    override suspend fun updateUserBodyInfo(
        nickname: String, height: Int, weight: Int, sex: Int, age: Int, skinColor: Int,
    ): Result<UserAccount> {
        // Same as the sync-flag variant except pendingDeviceSync is stored as false.
        return updateBody(nickname, height, weight, sex, age, skinColor, pendingDeviceSync = false)
    }

    override suspend fun updateUserBodyInfoWithSyncFlag(
        nickname: String, height: Int, weight: Int, sex: Int, age: Int, skinColor: Int,
    ): Result<UserAccount> {
        return updateBody(nickname, height, weight, sex, age, skinColor, pendingDeviceSync = true)
    }

    // onBodyInfoSaved runs only after a successful persist and outside the mutex, because
    // onSuccess is applied to the Result returned by withLock.
    private suspend fun updateBody(
        nickname: String?, height: Int, weight: Int, sex: Int, age: Int, skinColor: Int,
        pendingDeviceSync: Boolean,
    ): Result<UserAccount> = mutate {
        // An invalid skin color fails before any copy, so nothing is saved and the callback does
        // not run.
        require(UserSkinColor.isValid(skinColor)) { "肤色参数超出设备可接受范围" }
        // Unlike createLocalRegisteredAccount, an empty nickname clears the stored one to null
        // instead of keeping it.
        it.copy(
            nickname = nickname?.takeIf(String::isNotEmpty),
            height = height,
            weight = weight,
            sex = sex,
            age = age,
            skinColor = skinColor,
            pendingDeviceSync = pendingDeviceSync,
            revision = it.revision + 1,
            updatedAt = System.currentTimeMillis(),
        )
    }.onSuccess { onBodyInfoSaved(it) }

    override suspend fun updateAvatarUrl(avatarUrl: String): Result<UserAccount> = mutate {
        it.copy(
            avatarUrl = avatarUrl,
            revision = it.revision + 1,
            updatedAt = System.currentTimeMillis(),
        )
    }

    override suspend fun markPendingDeviceSync() {
        // When the flag is already set the same user is persisted again with revision unchanged;
        // getOrThrow rethrows failures such as having no current user.
        mutate { user ->
            if (user.pendingDeviceSync) user else
                user.copy(
                    pendingDeviceSync = true,
                    revision = user.revision + 1,
                    updatedAt = System.currentTimeMillis(),
                )
        }.getOrThrow()
    }

    override suspend fun clearPendingDeviceSync() {
        mutate { user ->
            if (!user.pendingDeviceSync) user else
                user.copy(
                    pendingDeviceSync = false,
                    revision = user.revision + 1,
                    updatedAt = System.currentTimeMillis(),
                )
        }.getOrThrow()
    }

    override suspend fun forgetDeletedAccount() {
        // Clears only the in-memory user without touching the DAO; afterwards mutate fails until
        // ensureGuestAccount creates a guest.
        accountMutationMutex.withLock { _currentUser.value = null }
    }

    override suspend fun logout() {
        // Only the account type and server id are reset; nickname, phone and body data stay.
        mutate {
            it.copy(
                accountType = AccountType.GUEST,
                serverUserId = null,
                revision = it.revision + 1,
                updatedAt = System.currentTimeMillis(),
            )
        }.getOrThrow()
    }

    // Passing null means there is no fallback, so these edits fail when no current user exists.
    private suspend fun mutate(transform: (UserAccount) -> UserAccount) = mutateOrCreate(null, transform)

    private suspend fun mutateOrCreate(
        absent: UserAccount?,
        transform: (UserAccount) -> UserAccount,
    ) = accountMutationMutex.withLock {
        runCatching {
            // The current user wins over absent, so absent matters only when the flow holds null.
            val current = checkNotNull(_currentUser.value ?: absent) { "没有当前用户" }
            val updated = transform(current)
            persist(updated)
        }
    }

    // Takes no lock itself; every caller already holds accountMutationMutex.
    private suspend fun persist(updated: UserAccount): UserAccount {
        return withContext(dispatcherProvider.io) {
            userProfileDao.upsert(updated.toEntity())
            val reloaded = checkNotNull(userProfileDao.findCurrent()?.toDomain()) { "用户资料写入后回读为空" }
            // If the read-back differs, this throws before the assignment below, so the in-memory
            // user keeps its old value.
            check(reloaded == updated) { "用户资料写入后校验失败" }
            _currentUser.value = reloaded
            reloaded
        }
    }
}
