/*
 * Keeps the server-side authentication session and the local user account in agreement on local
 * user id, server user id and account type, checked together with the install's client user id. At
 * construction, a stored session that does not match the initial local user, or whose tokens have
 * both expired, is cleared. Guest sign-in reuses, refreshes or recreates a session through the
 * sync server. It saves the new session first, then writes the server identity to the local user,
 * then re-reads the store to confirm both sides agree. Logout runs a hook, attempts remote
 * revocation, clears local state even when cancelled, and then rethrows the cancellation.
 */
package com.oblafen.ring.data.cloud

import android.os.Build
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.remote.api.SyncServerAuthApi
import com.oblafen.ring.data.remote.auth.TokenRefreshCoordinator
import com.oblafen.ring.data.remote.dto.GuestProfileDto
import com.oblafen.ring.data.remote.dto.GuestSessionReq
import com.oblafen.ring.data.session.CloudSession
import com.oblafen.ring.data.session.CloudSessionStore
import com.oblafen.ring.data.session.InstallIdentityProvider
import com.oblafen.ring.data.session.RememberedEmailStore
import com.oblafen.ring.domain.auth.AuthGateDecision
import com.oblafen.ring.domain.auth.AuthIdentityPolicy
import com.oblafen.ring.domain.auth.AuthLocalIdentity
import com.oblafen.ring.domain.auth.AuthSessionSnapshot
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.domain.user.UserRepository
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * The metadataProvider default is called once per guest request, so device, locale and timezone
 * values are read fresh each time; beforeLogout and prepareNewGuest default to no-ops.
 */
class CloudAuthRepository(
    private val authApi: SyncServerAuthApi,
    private val installIdentityStore: InstallIdentityProvider,
    private val secureSessionStore: CloudSessionStore,
    private val tokenRefreshCoordinator: TokenRefreshCoordinator,
    private val userRepository: UserRepository,
    initialLocalUser: UserAccount?,
    private val dispatcherProvider: DispatcherProvider,
    private val rememberedEmailStore: RememberedEmailStore,
    private val metadataProvider: () -> EmailAuthMetadata = {
        EmailAuthMetadata(
            appVersion = "1.1.8",
            deviceModel = Build.MODEL,
            osVersion = Build.VERSION.RELEASE,
            locale = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id
        )
    },
    private val beforeLogout: suspend () -> Unit = {},
    private val prepareNewGuest: suspend () -> Unit = {},
    private val logger: CloudAuthLogger = AndroidCloudAuthLogger
) {
    // continueAsGuest reads the current value of this flow to decide whether the next guest must
    // start from a fresh install identity.
    val explicitlyLoggedOut: StateFlow<Boolean> =
        secureSessionStore.explicitlyLoggedOut

    val sessionState: StateFlow<CloudSession?> = secureSessionStore.sessionState

    // Runs synchronously inside the constructor, so the stored session is already validated before
    // any suspend method can read it.
    init {
        val session = secureSessionStore.getSession()
        val installationIdentity = installIdentityStore.getClientUserId()
        // False when either the session or initialLocalUser is null, so a stored session with no
        // initial local user counts as mismatched and is cleared below.
        val matchesLocalIdentity = session != null &&
            initialLocalUser != null &&
            matchesIdentity(session, initialLocalUser, installationIdentity)
        if (
            matchesLocalIdentity &&
            session?.accountType == AccountType.REGISTERED
        ) {
            // Only a registered session that matches the local user has its email remembered;
            // guest sessions carry a null email.
            rememberedEmailStore.save(session.email)
        }
        when {
            // Mismatch is checked first, so a mismatched session is cleared whatever state its
            // tokens are in.
            session != null && !matchesLocalIdentity -> {
                secureSessionStore.clearSession()
                logger.warning("Cleared cloud session with mismatched startup identity")
            }

            // Only matching sessions reach this branch. A session whose access token has expired
            // but whose refresh token is still valid is kept, so it can be refreshed later.
            session != null &&
                !session.isAccessTokenValid() &&
                !session.isRefreshTokenValid() -> {
                secureSessionStore.clearSession()
                logger.info("Cleared fully expired cloud session during startup")
            }
        }
    }

    /**
     * 以游客身份登录。
     * 本地用户创建或服务端会话创建任一失败都返回失败。
     */
    suspend fun continueAsGuest(): Result<CloudSession> = withContext(dispatcherProvider.io) {
        try {
            // True after an explicit logout. The hook then runs and the client user id is reset
            // before ensureGuestSession reads it, so the new guest is tied to a new install
            // identity.
            val startFresh = explicitlyLoggedOut.value
            if (startFresh) {
                prepareNewGuest()
                installIdentityStore.resetClientUserId()
            }
            ensureGuestSession(userRepository.ensureGuestAccount(startFresh))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 确保当前本地用户在服务端有游客会话。
     * 已有会话且身份一致时直接复用或刷新；access / refresh 都已过期时清理后重建。
     * 最后把服务端返回的 serverUserId / accountType 写回本地用户。
     */
    suspend fun ensureGuestSession(localUser: UserAccount): Result<CloudSession> {
        return withContext(dispatcherProvider.io) {
            // Each early exit returns a Result from this block, so runCatching produces a nested
            // Result; the getOrElse at the end unwraps it and keeps thrown exceptions separate.
            runCatching {
                val existingSession = secureSessionStore.getSession()
                val installationIdentity = installIdentityStore.getClientUserId()
                if (existingSession != null) {
                    if (!matchesIdentity(existingSession, localUser, installationIdentity)) {
                        secureSessionStore.clearSession()
                        return@runCatching Result.failure<CloudSession>(
                            IllegalStateException("当前用户与安全会话身份不一致")
                        )
                    }
                    when {
                        existingSession.isAccessTokenValid() -> {
                            logger.debug("ensureGuestSession: using existing valid session")
                            return@runCatching Result.success(existingSession)
                        }

                        // The coordinator performs the refresh, and the session is then re-read
                        // from the store rather than rebuilt from the returned token. A null token
                        // or a missing stored session both count as failure.
                        existingSession.isRefreshTokenValid() -> {
                            val refreshedToken = tokenRefreshCoordinator.refreshAndGetToken()
                            val refreshedSession = secureSessionStore.getSession()
                            return@runCatching if (
                                refreshedToken != null &&
                                refreshedSession != null
                            ) {
                                Result.success(refreshedSession)
                            } else {
                                Result.failure(IllegalStateException("会话刷新失败"))
                            }
                        }

                        else -> {
                            // access / refresh 都已过期时，不能继续保留旧云端身份。
                            secureSessionStore.clearSession()
                            // Falls through to the recreation steps below rather than returning.
                            logger.info("ensureGuestSession: expired session cleared before recreation")
                        }
                    }
                }

                // Only a guest local user may get a new session. A registered user whose session
                // is missing or fully expired fails here instead of being downgraded.
                if (localUser.accountType != AccountType.GUEST) {
                    return@runCatching Result.failure<CloudSession>(
                        IllegalStateException("正式账号不能重建为游客会话")
                    )
                }

                // Numeric profile fields are widened to Long, and null fields stay null.
                val guestProfile = GuestProfileDto(
                    nickname = localUser.nickname,
                    height = localUser.height?.toLong(),
                    weight = localUser.weight?.toLong(),
                    sex = localUser.sex?.toLong(),
                    age = localUser.age?.toLong(),
                    updatedAt = localUser.updatedAt
                )
                val meta = metadataProvider()
                // A blank or whitespace-only server id is treated as absent, e.g. "  " becomes
                // null, so the request then carries no expected server user id.
                val existingServerUserId = localUser.serverUserId
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }

                val resp = authApi.guestSession(
                    GuestSessionReq(
                        clientUserId = installationIdentity,
                        expectedServerUserId = existingServerUserId,
                        appVersion = meta.appVersion,
                        deviceModel = meta.deviceModel,
                        osVersion = meta.osVersion,
                        locale = meta.locale,
                        timezone = meta.timezone,
                        profile = guestProfile
                    )
                )
                // Any response code other than the string "0" is a failure, and it carries the
                // server's code and message.
                if (resp.code != "0") {
                    logger.warning("ensureGuestSession: failed, code=${resp.code}")
                    return@runCatching Result.failure(
                        CloudAuthException(resp.code, resp.message)
                    )
                }
                // A missing payload is reported with code "10000", the same code used by the later
                // client-side checks in this method.
                val data = resp.data ?: return@runCatching Result.failure(
                    CloudAuthException("10000", "响应数据为空")
                )
                // Parsing is case-insensitive under Locale.ROOT: "guest" maps to GUEST. An unknown
                // value leaves runCatching early with a failure.
                val accountType = runCatching {
                    AccountType.valueOf(data.accountType.uppercase(Locale.ROOT))
                }.getOrElse {
                    return@runCatching Result.failure(
                        CloudAuthException("10000", "账户类型无效")
                    )
                }
                val cloudSession = CloudSession(
                    serverUserId = data.serverUserId,
                    localUserId = localUser.userId,
                    clientUserId = installationIdentity,
                    accountType = accountType,
                    email = null,
                    accessToken = data.accessToken,
                    accessTokenExpiresAt = data.accessTokenExpiresAt,
                    refreshToken = data.refreshToken,
                    refreshTokenExpiresAt = data.refreshTokenExpiresAt
                )
                // Even a successfully parsed type other than GUEST is rejected, as is a session
                // that fails its own structural check.
                if (
                    cloudSession.accountType != AccountType.GUEST ||
                    !cloudSession.isStructurallyValid()
                ) {
                    return@runCatching Result.failure<CloudSession>(
                        CloudAuthException("10000", "游客会话不完整")
                    )
                }
                // When restoring a known guest, the server must return the same id and must not
                // report a new creation. For example, expected "a" with returned "a" and
                // created=true still fails. Nothing has been saved yet, so there is nothing to
                // clear.
                if (
                    existingServerUserId != null &&
                    (cloudSession.serverUserId != existingServerUserId || data.created)
                ) {
                    return@runCatching Result.failure(
                        IllegalStateException("游客恢复身份不一致")
                    )
                }

                // saveSession reports failure as false rather than throwing, so the result is
                // checked explicitly.
                if (!secureSessionStore.saveSession(cloudSession)) {
                    return@runCatching Result.failure<CloudSession>(
                        CloudAuthException("10000", "会话保存失败")
                    )
                }

                // If persisting fails, the just-saved session is cleared so the store never holds
                // a session the local user does not reflect. On success, the store is re-read and
                // compared with the saved session, which catches a replacement that happened in
                // between.
                return@runCatching persistIdentityIfNeeded(localUser, cloudSession)
                    .onFailure { secureSessionStore.clearSession() }
                    .fold(
                    onSuccess = { persistedUser ->
                        if (
                            secureSessionStore.getSession() == cloudSession &&
                            persistedUser.userId == localUser.userId &&
                            persistedUser.serverUserId == cloudSession.serverUserId &&
                            persistedUser.accountType == cloudSession.accountType
                        ) {
                            logger.debug("ensureGuestSession: success, created=${data.created}")
                            Result.success(cloudSession)
                        } else {
                            secureSessionStore.clearSession()
                            Result.failure<CloudSession>(
                                IllegalStateException("认证身份提交后校验失败")
                            )
                        }
                    },
                    onFailure = { throwable ->
                        Result.failure<CloudSession>(
                            throwable ?: IllegalStateException("本地用户身份保存失败")
                        )
                    }
                )
            }.getOrElse { e ->
                if (e is CancellationException || e !is Exception) throw e
                // Cancellation and non-Exception throwables are rethrown; every other Exception is
                // logged and returned as a failed Result.
                logger.error("ensureGuestSession: exception", e)
                Result.failure(e)
            }
        }
    }

    // Returns the stored session as-is, with no identity or expiry check.
    suspend fun getCurrentSession(): CloudSession? {
        return secureSessionStore.getSession()
    }

    suspend fun getAuthGateDecision(): AuthGateDecision {
        return getAuthGateDecision(
            session = getCurrentSession(),
            user = userRepository.getCurrentUser()
        )
    }

    // Returns SHOW_LOGIN when the user or session is null. Otherwise token validity is computed at
    // call time and the decision is delegated to AuthIdentityPolicy, together with the install's
    // current client user id.
    fun getAuthGateDecision(
        session: CloudSession?,
        user: UserAccount?
    ): AuthGateDecision {
        if (user == null) {
            return AuthGateDecision.SHOW_LOGIN
        }
        if (session == null) {
            return AuthGateDecision.SHOW_LOGIN
        }
        return AuthIdentityPolicy.gateDecision(
            session = AuthSessionSnapshot(
                localUserId = session.localUserId,
                serverUserId = session.serverUserId,
                clientUserId = session.clientUserId,
                accountType = session.accountType,
                hasValidAccessToken = session.isAccessTokenValid(),
                hasValidRefreshToken = session.isRefreshTokenValid()
            ),
            localIdentity = AuthLocalIdentity(
                localUserId = user.userId,
                serverUserId = user.serverUserId,
                accountType = user.accountType
            ),
            currentClientUserId = installIdentityStore.getClientUserId()
        )
    }

    /**
     * 为当前本地用户准备有效的认证会话。
     *
     * 该方法只处理 access / refresh token，并在返回前重新校验
     * 用户身份字段，避免刷新器读取到另一套身份。
     */
    suspend fun refreshAuthenticatedSession(user: UserAccount): Result<CloudSession> {
        return withContext(dispatcherProvider.io) {
            val session = secureSessionStore.getSession()
                ?: return@withContext Result.failure(
                    IllegalStateException("需要先完成认证")
                )
            val installationIdentity = installIdentityStore.getClientUserId()
            // A mismatch clears the stored session, so a later call cannot reuse a session that
            // belongs to another identity.
            if (!matchesIdentity(session, user, installationIdentity)) {
                secureSessionStore.clearSession()
                return@withContext Result.failure(
                    IllegalStateException("当前用户与安全会话身份不一致")
                )
            }
            if (session.isAccessTokenValid()) {
                return@withContext Result.success(session)
            }
            // Reached only when the access token has expired. If the refresh token has also
            // expired, the session cannot be recovered and is removed.
            if (!session.isRefreshTokenValid()) {
                secureSessionStore.clearSession()
                return@withContext Result.failure(
                    IllegalStateException("认证会话已失效")
                )
            }

            // When the coordinator returns null, this path fails without clearing the stored
            // session.
            val refreshedToken = tokenRefreshCoordinator
                .refreshAndGetToken()
                ?: return@withContext Result.failure(
                    IllegalStateException("会话刷新失败")
                )
            val refreshedSession = secureSessionStore
                .getSession()
                ?: return@withContext Result.failure(
                    IllegalStateException("刷新后的会话不存在")
                )
            // A blank token, or a session whose identity changed during the refresh, clears the
            // store before the failure is returned.
            if (
                refreshedToken.isBlank() ||
                !matchesIdentity(refreshedSession, user, installationIdentity)
            ) {
                secureSessionStore.clearSession()
                return@withContext Result.failure(
                    IllegalStateException("刷新后的认证身份不一致")
                )
            }
            Result.success(refreshedSession)
        }
    }

    // Writes nothing when the local user already has the session's server id and account type. It
    // refuses to replace a different non-blank server id. Only a null or blank server id is filled
    // in through the repository, e.g. null with session "s1"/GUEST calls
    // updateServerIdentity("s1", GUEST).
    private suspend fun persistIdentityIfNeeded(
        localUser: UserAccount,
        session: CloudSession
    ): Result<UserAccount> {
        if (
            localUser.serverUserId == session.serverUserId &&
            localUser.accountType == session.accountType
        ) {
            return Result.success(localUser)
        }
        if (!localUser.serverUserId.isNullOrBlank()) {
            return Result.failure(
                IllegalStateException("禁止覆盖已有云端用户身份")
            )
        }
        return userRepository.updateServerIdentity(
            session.serverUserId,
            session.accountType
        )
    }

    // All three checks must pass: the session's own ownership check on local user id and install
    // id, then equality of server user id and account type.
    private fun matchesIdentity(
        session: CloudSession,
        user: UserAccount,
        installationIdentity: String
    ): Boolean {
        return session.belongsTo(user.userId, installationIdentity) &&
            session.serverUserId == user.serverUserId &&
            session.accountType == user.accountType
    }

    /**
     * 退出登录：尝试通知服务端撤销，然后清除本地会话，本地用户转为游客。
     */
    suspend fun logout(): Result<Unit> {
        // A failing beforeLogout hook aborts logout before anything remote or local is touched.
        return withContext(dispatcherProvider.io) {
            try {
                beforeLogout()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@withContext Result.failure(e)
            }
            // 取消时仍先清除本地会话，再把取消继续抛出。
            var cancellation: CancellationException? = null
            // This outer catch only sees exceptions raised outside the inner try, such as from
            // reading the session.
            try {
                // 服务端撤销请求是尽力而为。
                if (secureSessionStore.getSession() != null) {
                    try {
                        authApi.logout()
                    } catch (e: CancellationException) {
                        // The cancellation is captured rather than thrown, so local clearing below
                        // still runs.
                        cancellation = e
                    } catch (e: Exception) {
                        logger.warning("logout: remote logout failed, clearing local anyway")
                    }
                }
            } catch (e: Exception) {
                logger.error("logout: exception", e)
            }
            // The Boolean result decides both whether the user repository logs out and what this
            // method returns.
            val cleared = secureSessionStore.clearSessionForLogout()
            // The local user becomes a guest (only its server identity is dropped), also when the caller is cancelled.
            if (cleared) withContext(NonCancellable) { runCatching { userRepository.logout() } }
            // Cancellation is rethrown only after local state has been cleared, so a cancelled
            // caller gets the exception, not a Result.
            if (cancellation != null) {
                throw cancellation
            }
            // The result reflects only the session clear; failures from userRepository.logout are
            // swallowed by runCatching.
            if (cleared) {
                logger.info("logout: session cleared")
                Result.success(Unit)
            } else {
                val error = IllegalStateException("本地认证会话清除失败")
                logger.error("logout: local session clear failed", error)
                Result.failure(error)
            }
        }
    }
}
