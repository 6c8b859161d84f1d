/*
 * Wraps the sync server's email-authentication endpoints (verification codes, registration, guest
 * binding, login, email and password changes, password reset) and returns each outcome as an
 * EmailAuthResult rather than throwing. Work runs on the IO dispatcher. Calls that change identity
 * (register, bind, login, changeEmail, changePassword) also hold one mutex, so their reads and
 * writes of the current user and the secure session do not interleave. Successful session
 * responses end in persistRegisteredSession, which builds a CloudSession, validates it, stores it,
 * updates the local user through UserRepository, and rolls back when the stored state does not
 * match. Server codes other than "0" go through mapError, and any other exception except
 * cancellation becomes ServiceUnavailable.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.remote.api.SyncServerAuthApi
import com.oblafen.ring.data.remote.dto.EmailAuthProfileDto
import com.oblafen.ring.data.remote.dto.EmailAuthSessionData
import com.oblafen.ring.data.remote.dto.EmailBindReq
import com.oblafen.ring.data.remote.dto.EmailChangeReq
import com.oblafen.ring.data.remote.dto.EmailCodeReq
import com.oblafen.ring.data.remote.dto.EmailLoginReq
import com.oblafen.ring.data.remote.dto.EmailRegisterReq
import com.oblafen.ring.data.remote.dto.PasswordChangeReq
import com.oblafen.ring.data.remote.dto.PasswordResetReq
import com.oblafen.ring.data.session.CloudSession
import com.oblafen.ring.data.session.CloudSessionStore
import com.oblafen.ring.data.session.InstallIdentityProvider
import com.oblafen.ring.data.session.RememberedEmailStore
import com.oblafen.ring.data.session.clientUserId
import com.oblafen.ring.data.session.session
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.AuthFormValidator
import com.oblafen.ring.domain.auth.EmailAuthResult
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.domain.user.UserRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Collaborators arrive as constructor arguments and lambdas, so the clock, onboarding preparation
 * and post-registration work can be swapped out. nowProvider drives every token-validity check and
 * the fallback profile timestamps.
 */
class EmailAuthRepository(
    internal val authApi: SyncServerAuthApi,
    internal val installIdentityStore: InstallIdentityProvider,
    internal val secureSessionStore: CloudSessionStore,
    internal val userRepository: UserRepository,
    internal val guestSessionProvider: suspend (UserAccount) -> Result<CloudSession>,
    private val validAccessTokenProvider: suspend () -> String?,
    private val dispatcherProvider: DispatcherProvider,
    internal val metadataProvider: () -> EmailAuthMetadata,
    internal val rememberedEmailStore: RememberedEmailStore,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val prepareLoginOnboarding: suspend () -> Unit = {},
    private val afterRegisteredSession: suspend (UserAccount) -> Unit = {},
) {
    // Only register, bind, login, changeEmail and changePassword take this lock; the code-sending
    // methods and resetPassword do not. A kotlinx Mutex is not reentrant, so the internal helpers
    // these methods call while holding it must not lock it again.
    private val authenticationMutex = Mutex()
    // This is the store's own flow, so observers see every session write made here, including
    // restores after a failed attempt.
    val sessionState: StateFlow<CloudSession?> = secureSessionStore.sessionState
    // Emits null both when there is no session and when the session carries no email.
    val boundEmail: Flow<String?> = sessionState.map { session -> session?.email }

    // On success, returns the number of seconds the caller should wait before requesting another
    // code.
    suspend fun sendRegistrationCode(
        email: String,
        locale: String? = null,
    ): EmailAuthResult<Int> = withContext(dispatcherProvider.io) {
        try {
            // The current user decides which scene the server sends the code for.
            val currentUser = userRepository.getCurrentUser()
            // A guest that already has a server id is attaching an email to that server account,
            // so it gets the bind scene. A local-only guest, a registered user, or no user at all
            // gets the register scene.
            val scene = if (
                currentUser?.accountType == AccountType.GUEST && !currentUser.serverUserId.isNullOrBlank()
            ) {
                SCENE_BIND_EMAIL
            } else {
                SCENE_REGISTER
            }
            // An explicit locale wins; otherwise the metadata locale is sent.
            val response = authApi.sendEmailCode(
                EmailCodeReq(
                    email = normalizeEmail(email),
                    scene = scene,
                    locale = locale ?: metadataProvider().locale,
                ),
            )
            // A non-"0" code is a refusal from the server and is mapped. A success code without a
            // data block is treated as the service being unavailable.
            if (response.code != "0") {
                return@withContext EmailAuthResult.Failure(mapError(response.code))
            }
            val data = response.data ?: return@withContext EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            // A missing cooldown defaults to 60. coerceIn clamps the Long before toInt so a huge
            // value cannot wrap: 0 becomes 1, and 5000000000 becomes 2147483647.
            EmailAuthResult.Success(maxOf(1, (data.cooldownSeconds ?: 60L).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()))
        } catch (exception: CancellationException) {
            // Cancellation is rethrown ahead of the generic catch, so coroutine cancellation keeps
            // propagating instead of turning into a ServiceUnavailable result.
            throw exception
        } catch (exception: Exception) {
            EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        }
    }

    // Follows the same steps as sendRegistrationCode, but always uses the change-email scene
    // without looking at the current user.
    suspend fun sendChangeEmailCode(
        email: String,
        locale: String? = null,
    ): EmailAuthResult<Int> = withContext(dispatcherProvider.io) {
        try {
            val response = authApi.sendEmailCode(
                EmailCodeReq(
                    email = normalizeEmail(email),
                    scene = SCENE_CHANGE_EMAIL,
                    locale = locale ?: metadataProvider().locale,
                ),
            )
            if (response.code != "0") {
                return@withContext EmailAuthResult.Failure(mapError(response.code))
            }
            val data = response.data ?: return@withContext EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            EmailAuthResult.Success(maxOf(1, (data.cooldownSeconds ?: 60L).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        }
    }

    // Creates an email account. When a guest is current, the request goes to a binding path
    // instead, so the guest's server account is upgraded rather than replaced.
    suspend fun register(
        email: String,
        code: String,
        password: String,
    ): EmailAuthResult<Unit> = authenticationMutex.withLock {
        withContext(dispatcherProvider.io) {
            try {
                val currentUser = userRepository.getCurrentUser()
                // An existing non-guest user cannot register again. A guest that is not bindable
                // goes through EmailAuthRegisterBlock, which restores its server session and binds,
                // or registers the local guest itself.
                if (currentUser != null && currentUser.accountType != AccountType.GUEST) {
                    return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
                }
                // With no local user this is a plain registration. A bindable guest is one backed
                // by a server id whose session matches this install and still has a valid refresh
                // token.
                val bindableGuest = if (currentUser == null) {
                    null
                } else {
                    // A guest that fails the bindability check is handed, with the same arguments,
                    // to the register block. That block runs inside the held mutex and IO context,
                    // and its result is returned unchanged.
                    currentBindableGuest() ?: return@withContext EmailAuthRegisterBlock(this@EmailAuthRepository, email, code, password)()
                }
                // The guest pair's session supplies the client and server ids the bind request
                // needs.
                if (bindableGuest != null) {
                    return@withContext bindWithGuest(email, code, password, bindableGuest.first, bindableGuest.second)
                }
                // A new idempotency key is drawn on each call, so calling register again sends a
                // different key.
                val requestId = UUID.randomUUID().toString()
                val response = authApi.registerEmail(
                    EmailRegisterReq(
                        email = normalizeEmail(email),
                        code = code,
                        password = password,
                    ),
                    idempotencyKey = requestId,
                )
                if (response.code != "0") {
                    return@withContext EmailAuthResult.Failure(mapError(response.code))
                }
                val data = response.data ?: return@withContext EmailAuthResult.Failure(AuthError.ServiceUnavailable)
                val localUser = userRepository.createLocalRegisteredAccount(
                    profile = data.profile?.toDomain(data.serverUserId, currentUser?.userId),
                    onboardingCompleted = false,
                ).getOrElse { return@withContext EmailAuthResult.Failure(AuthError.ServiceUnavailable) }
                // allowGuestSwitch lets persistRegisteredSession take the guest-switch path and
                // run onboarding preparation when the new account is not the registered one
                // already on the device.
                persistRegisteredSession(data, localUser, data.serverUserId, email, allowGuestSwitch = true)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            }
        }
    }

    // Attaches an email to the current guest. Unlike register, it never falls back to another
    // path: no user, a non-guest user, or a non-bindable guest all fail with IdentityConflict.
    suspend fun bind(
        email: String,
        code: String,
        password: String,
    ): EmailAuthResult<Unit> = authenticationMutex.withLock {
        withContext(dispatcherProvider.io) {
            try {
                val currentUser = userRepository.getCurrentUser()
                    ?: return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
                if (currentUser.accountType != AccountType.GUEST) {
                    return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
                }
                val bindableGuest = currentBindableGuest()
                    ?: return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
                // currentUser and bindableGuest.first come from separate getCurrentUser reads, and
                // the user passed on is the first of them.
                bindWithGuest(email, code, password, currentUser, bindableGuest.second)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            }
        }
    }

    // Authenticates with email and password, then creates or replaces the local registered account
    // from the returned profile and session.
    suspend fun login(
        email: String,
        password: String,
    ): EmailAuthResult<Unit> = authenticationMutex.withLock {
        withContext(dispatcherProvider.io) {
            try {
                val response = authApi.loginEmail(
                    EmailLoginReq(
                        email = normalizeEmail(email),
                        password = password,
                    ),
                )
                // Only login forwards remainingAttempts and lockedUntil, because only its response
                // carries them.
                if (response.code != "0") {
                    return@withContext EmailAuthResult.Failure(
                        mapError(
                            response.code,
                            remainingAttempts = response.remainingAttempts,
                            lockedUntil = response.lockedUntil,
                        ),
                    )
                }
                val data = response.data ?: return@withContext EmailAuthResult.Failure(AuthError.ServiceUnavailable)
                // The user is read only after the server accepts the login, and its local id is
                // carried into the new account when present.
                val currentUser = userRepository.getCurrentUser()
                val localUser = userRepository.createLocalRegisteredAccount(
                    profile = data.profile?.toDomain(data.serverUserId, currentUser?.userId),
                    onboardingCompleted = false,
                ).getOrElse { return@withContext EmailAuthResult.Failure(AuthError.ServiceUnavailable) }
                // Login accepts a different server account than a current server-backed guest,
                // which persistRegisteredSession handles by switching the guest out.
                persistRegisteredSession(data, localUser, data.serverUserId, email, allowGuestSwitch = true)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            }
        }
    }

    // Changes the registered account's email. It first checks that the stored session still
    // belongs to the current user on this install.
    suspend fun changeEmail(
        email: String,
        code: String,
        currentPassword: String,
    ): EmailAuthResult<Unit> = authenticationMutex.withLock {
        withContext(dispatcherProvider.io) {
            // These guards sit outside the try, so an exception while reading the user or session
            // reaches the caller instead of becoming a result.
            val currentUser = userRepository.getCurrentUser()
                ?: return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
            if (currentUser.isGuest || currentUser.serverUserId.isNullOrBlank()) {
                return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
            }
            // The session seen before the request is kept so the no-token branch can tell whether
            // it changed while the call was in flight.
            val deviceSessionBefore = secureSessionStore.session
                ?: return@withContext EmailAuthResult.Failure(AuthError.UnsupportedAccountStatus("NO_SESSION"))
            val clientUserId = installIdentityStore.clientUserId
            if (
                deviceSessionBefore.serverUserId != currentUser.serverUserId ||
                deviceSessionBefore.localUserId != currentUser.userId ||
                deviceSessionBefore.clientUserId != clientUserId
            ) {
                return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
            }
            try {
                val response = authApi.changeEmail(
                    EmailChangeReq(
                        email = normalizeEmail(email),
                        code = code,
                        currentPassword = currentPassword,
                    ),
                )
                if (response.code != "0") {
                    return@withContext EmailAuthResult.Failure(mapError(response.code))
                }
                val data = response.data
                // The server either confirms the change without tokens, leaving the existing
                // session in place, or returns tokens that are persisted like any other registered
                // session.
                when {
                    data == null ->
                        EmailAuthResult.Failure(AuthError.ServiceUnavailable)

                    // The response must name the same server user and be REGISTERED, otherwise the
                    // identity has moved and nothing is stored.
                    data.serverUserId != currentUser.serverUserId ||
                        !data.accountType.equals("REGISTERED", ignoreCase = true) ->
                        EmailAuthResult.Failure(AuthError.IdentityConflict)

                    // Only the remembered email is touched here. The session, including its email
                    // field, is left as it was.
                    data.accessToken.isBlank() && data.refreshToken.isBlank() -> {
                        // 已成功提交邮箱变更；换证明任何失败都不能回滚服务端邮箱。
                        val deviceSessionAfter = secureSessionStore.session
                        // The remembered email is saved only if the stored session is still the
                        // one read before the call. A session replaced meanwhile, such as by a
                        // logout, does not pick up this email.
                        if (deviceSessionAfter == deviceSessionBefore) {
                            rememberedEmailStore.save(data.email ?: normalizeEmail(email))
                        }
                        EmailAuthResult.Success(Unit)
                    }

                    else ->
                        persistRegisteredSession(
                            data = data,
                            localUser = currentUser,
                            expectedServerUserId = currentUser.serverUserId,
                            authenticatedEmail = email,
                        )
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            }
        }
    }

    // Unlike the other code senders, a null locale is sent as null instead of being filled from
    // the metadata.
    suspend fun sendPasswordResetCode(
        email: String,
        locale: String?,
    ): EmailAuthResult<Int> = withContext(dispatcherProvider.io) {
        try {
            val response = authApi.sendEmailCode(
                EmailCodeReq(
                    email = normalizeEmail(email),
                    scene = "RESET_PASSWORD",
                    locale = locale,
                ),
            )
            if (response.code != "0") {
                return@withContext EmailAuthResult.Failure(mapError(response.code))
            }
            val data = response.data ?: return@withContext EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            // coerceIn alone keeps the value within 1..Int.MAX_VALUE. For example, a missing
            // cooldown gives 60 and a negative one gives 1.
            EmailAuthResult.Success(
                (data.cooldownSeconds ?: 60L)
                    .coerceIn(1, Int.MAX_VALUE.toLong())
                    .toInt(),
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        }
    }

    // Runs without the mutex and changes no local state. It only reports whether the server
    // accepted the code and the new password.
    suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String,
    ): EmailAuthResult<Unit> = withContext(dispatcherProvider.io) {
        try {
            val response = authApi.resetPassword(
                PasswordResetReq(
                    email = normalizeEmail(email),
                    code = code,
                    newPassword = newPassword,
                ),
            )
            if (response.code == "0") {
                EmailAuthResult.Success(Unit)
            } else {
                EmailAuthResult.Failure(mapError(response.code))
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        }
    }

    // Requires a REGISTERED stored session matching the current user's local and server ids.
    // Unlike changeEmail, it does not compare the install's client id.
    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
    ): EmailAuthResult<Unit> = authenticationMutex.withLock {
        withContext(dispatcherProvider.io) {
            try {
                val currentUser = userRepository.getCurrentUser()
                    ?: return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
                if (currentUser.isGuest || currentUser.serverUserId.isNullOrBlank()) {
                    return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
                }
                val session = secureSessionStore.session
                    ?: return@withContext EmailAuthResult.Failure(
                        AuthError.UnsupportedAccountStatus("NO_SESSION"),
                    )
                if (
                    session.accountType != AccountType.REGISTERED ||
                    session.serverUserId != currentUser.serverUserId ||
                    session.localUserId != currentUser.userId
                ) {
                    return@withContext EmailAuthResult.Failure(AuthError.IdentityConflict)
                }
                val response = authApi.changePassword(
                    PasswordChangeReq(
                        currentPassword = currentPassword,
                        newPassword = newPassword,
                    ),
                )
                // A successful change leaves the stored session and local user untouched.
                if (response.code == "0") {
                    EmailAuthResult.Success(Unit)
                } else {
                    EmailAuthResult.Failure(mapError(response.code))
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            }
        }
    }

    // Upgrades a server-backed guest to a registered account by binding the email and password to
    // the guest's server user. Callers reach it only while holding the mutex.
    internal suspend fun bindWithGuest(
        email: String,
        code: String,
        password: String,
        user: UserAccount,
        guestSession: CloudSession,
    ): EmailAuthResult<Unit> {
        // Without an obtainable access token, it fails before the bind endpoint is called.
        if (validAccessTokenProvider().isNullOrBlank()) return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        // The guest session supplies both the install's client id and the server id to upgrade.
        val response = authApi.bindEmail(
            EmailBindReq(
                email = normalizeEmail(email),
                code = code,
                password = password,
                clientUserId = guestSession.clientUserId,
                upgradeGuestServerUserId = guestSession.serverUserId,
            ),
        )
        if (response.code != "0") return EmailAuthResult.Failure(mapError(response.code))
        // expectedServerUserId is the guest's server id, so a response naming any other server
        // user yields IdentityConflict. A null data block also yields IdentityConflict there, not
        // ServiceUnavailable.
        return persistRegisteredSession(
            data = response.data,
            localUser = user,
            expectedServerUserId = guestSession.serverUserId,
            authenticatedEmail = email,
        )
    }

    // Turns server session data into a stored CloudSession and an updated local user. Without a
    // guest switch, it returns Success only after rereading and finding that the session, the
    // persisted profile and the current user all agree.
    internal suspend fun persistRegisteredSession(
        data: EmailAuthSessionData?,
        localUser: UserAccount,
        expectedServerUserId: String?,
        authenticatedEmail: String,
        allowGuestSwitch: Boolean = false,
    ): EmailAuthResult<Unit> {
        // Example: a guest with server id A logging into account B gives guestSwitch = true.
        // Logging into A, or any call without allowGuestSwitch, gives false.
        val guestSwitch = allowGuestSwitch && localUser.isGuest && !localUser.serverUserId.isNullOrBlank() &&
            data?.serverUserId != localUser.serverUserId
        // The data must exist, be REGISTERED and carry a server id. Outside a guest switch, it
        // must also match expectedServerUserId whenever one is given.
        if (
            data == null ||
            !data.accountType.equals("REGISTERED", ignoreCase = true) ||
            data.serverUserId.isBlank() ||
            (!guestSwitch && expectedServerUserId != null && data.serverUserId != expectedServerUserId)
        ) {
            return EmailAuthResult.Failure(AuthError.IdentityConflict)
        }
        val session = CloudSession(
            serverUserId = data.serverUserId,
            localUserId = localUser.userId,
            clientUserId = installIdentityStore.clientUserId,
            accountType = AccountType.REGISTERED,
            email = normalizeEmail(data.email ?: authenticatedEmail),
            accessToken = data.accessToken,
            accessTokenExpiresAt = data.accessTokenExpiresAt,
            refreshToken = data.refreshToken,
            refreshTokenExpiresAt = data.refreshTokenExpiresAt,
            generateMockData = data.generateMockData == true,
        )
        val now = nowProvider()
        // At least one token must still be valid at now. A session whose access token has expired
        // but whose refresh token has not is accepted.
        if (!session.isStructurallyValid() || (!session.isAccessTokenValidAt(now) && !session.isRefreshTokenValidAt(now))) {
            return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        }
        // Onboarding preparation runs for register and login unless the local user is already the
        // same registered server account. Logging back into the account already on the device
        // skips it.
        if (allowGuestSwitch && !(localUser.accountType == AccountType.REGISTERED && localUser.serverUserId == session.serverUserId)) {
            prepareLoginOnboarding()
        }
        // Captured before any write so a failure can put it back. If it is null, restoring clears
        // the store.
        val previousSession = secureSessionStore.session
        if (!guestSwitch) {
            // The session is written before the identity update. If the identity update fails and
            // the old session cannot be restored, an exception is thrown rather than returning a
            // plain failure.
            if (!secureSessionStore.saveSession(session)) return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            val persisted = userRepository.updateServerIdentity(session.serverUserId, AccountType.REGISTERED).getOrElse {
                if (!restoreSession(previousSession)) error("认证失败后无法恢复原安全会话")
                return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
            }
            // Everything is reread after the writes. The stored session must equal the one
            // written, and both the persisted user and the current user must have the same local
            // id, server id and REGISTERED type.
            val finalUser = userRepository.getCurrentUser()
            val finalSessionMatches = secureSessionStore.session == session
            val finalProfileMatches = persisted.userId == localUser.userId &&
                persisted.serverUserId == session.serverUserId &&
                persisted.accountType == AccountType.REGISTERED
            val finalCurrentUserMatches = finalUser?.userId == localUser.userId &&
                finalUser.serverUserId == session.serverUserId &&
                finalUser.accountType == AccountType.REGISTERED
            if (finalSessionMatches && finalProfileMatches && finalCurrentUserMatches) {
                // The email is remembered and afterRegisteredSession runs only after all three
                // checks pass.
                rememberedEmailStore.save(session.email)
                afterRegisteredSession(persisted)
                return EmailAuthResult.Success(Unit)
            }
            // The stored state does not match the new identity: undo the local identity and the session.
            rollbackUserIdentity(localUser)
            // The previous identity is written back first, then the previous session, so both
            // return to what they were before this call.
            restoreSession(previousSession)
            return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        }
        // Read before switching so a failed switch can return the store to the logged-out state
        // rather than to the earlier session.
        val wasExplicitlyLoggedOut = secureSessionStore.explicitlyLoggedOut.value
        // The session is saved inside the switch callback, so the repository decides the order of
        // the account switch and the session write; it is saved for the replacement user's id.
        val switched = userRepository.switchGuestForLogin(localUser, session.serverUserId, registeredSessionPersister(session))
        if (switched.isFailure) {
            if (wasExplicitlyLoggedOut) secureSessionStore.clearSessionForLogout() else restoreSession(previousSession)
            return EmailAuthResult.Failure(AuthError.ServiceUnavailable)
        }
        // On the switch path, no post-write comparison is made and afterRegisteredSession is not
        // called; only the remembered email is updated.
        rememberedEmailStore.save(session.email)
        return EmailAuthResult.Success(Unit)
    }

    // Returns the current user and session only when all six checks hold. Access-token expiry is
    // not checked, only the refresh token.
    internal suspend fun currentBindableGuest(): Pair<UserAccount, CloudSession>? {
        val user = userRepository.getCurrentUser() ?: return null
        val session = secureSessionStore.session ?: return null
        val currentClientId = installIdentityStore.clientUserId
        return if (
            user.accountType == AccountType.GUEST &&
            !user.serverUserId.isNullOrBlank() &&
            session.accountType == AccountType.GUEST &&
            session.serverUserId == user.serverUserId &&
            session.belongsTo(user.userId, currentClientId) &&
            session.isRefreshTokenValidAt(nowProvider())
        ) {
            user to session
        } else {
            null
        }
    }

    // Returns the store's success flag. A null previous session clears the store instead of
    // saving.
    private fun restoreSession(previousSession: CloudSession?): Boolean {
        return if (previousSession == null) secureSessionStore.clearSession() else secureSessionStore.saveSession(previousSession)
    }

    // A user that had a server id gets that id and its account type written back, while a
    // local-only user is logged out. It then reports true only if the current user matches the
    // previous local id, server id and type.
    private suspend fun rollbackUserIdentity(previousUser: UserAccount): Boolean {
        return if (!previousUser.serverUserId.isNullOrBlank()) {
            userRepository.updateServerIdentity(previousUser.serverUserId, previousUser.accountType).isSuccess
        } else {
            runCatching { userRepository.logout() }.isSuccess
        } && userRepository.getCurrentUser()?.let {
            it.userId == previousUser.userId && it.serverUserId == previousUser.serverUserId && it.accountType == previousUser.accountType
        } == true
    }

    // Unrecognised codes fall through to ServiceUnavailable. Only login passes remainingAttempts
    // and lockedUntil, so other callers get InvalidCredentials with null attempts and LoginLocked
    // with a null time.
    internal fun mapError(
        code: String,
        remainingAttempts: Int? = null,
        lockedUntil: Long? = null,
    ): AuthError {
        return when (code) {
            "21001" -> AuthError.EmailAlreadyBound
            "21002", "21007" -> AuthError.InvalidCredentials(remainingAttempts = remainingAttempts)
            "21003" -> AuthError.VerificationCodeInvalid
            "21004" -> AuthError.VerificationCodeExpired
            "21005" -> AuthError.VerificationCodeConsumed
            "21006", "42901" -> AuthError.RateLimited
            "21008" -> AuthError.IdentityConflict
            "21009" -> AuthError.LoginLocked(lockedUntil)
            else -> AuthError.ServiceUnavailable
        }
    }

    internal fun UserAccount.toEmailProfile(): EmailAuthProfileDto {
        return EmailAuthProfileDto(
            nickname = nickname,
            heightCm = height?.toLong(),
            weightKg = weight?.toLong(),
            sex = sex?.toLong(),
            age = age?.toLong(),
            clientUpdatedAt = updatedAt,
        )
    }

    // The server profile as the local account it becomes; without a local user a new id is drawn.
    private fun EmailAuthProfileDto.toDomain(serverUserId: String, localUserId: Long?): UserAccount {
        // One timestamp serves as createdAt and as the updatedAt fallback. toInt keeps only the
        // low 32 bits of an out-of-range Long.
        val now = nowProvider()
        return UserAccount(
            userId = localUserId ?: UserAccount.createGuest().userId,
            accountType = AccountType.REGISTERED,
            serverUserId = serverUserId,
            nickname = nickname,
            height = heightCm?.toInt(),
            weight = weightKg?.toInt(),
            sex = sex?.toInt(),
            age = age?.toInt(),
            createdAt = now,
            updatedAt = clientUpdatedAt ?: now,
        )
    }

    // Requests and the stored session email pass through this, so server calls and session
    // comparisons see one form of the address.
    internal fun normalizeEmail(email: String): String = AuthFormValidator.normalizeEmail(email)

    // Scene strings sent with code requests. The password-reset scene is written inline in
    // sendPasswordResetCode.
    private companion object {
        const val TAG = "EmailAuthRepository"
        const val SCENE_REGISTER = "REGISTER"
        const val SCENE_BIND_EMAIL = "BIND_EMAIL"
        const val SCENE_CHANGE_EMAIL = "CHANGE_EMAIL"
    }
}
