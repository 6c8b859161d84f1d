/*
 * Keeps the stored cloud session's access token usable for remote calls, refreshing it through the
 * auth API when it is invalid, close to expiry, or rejected by the server. Both public refresh
 * entry points take one Mutex and then run refreshLocked. That method rereads the session, checks
 * the install identity, rechecks whether a refresh is needed, calls the API, and commits the
 * rotated tokens only if the store still holds the session it started from. Failures that show the
 * session is dead clear it through clearSessionIfCurrent. Transient failures just return null and
 * bump a counter.
 */
package com.oblafen.ring.data.remote.auth

import com.oblafen.ring.data.remote.api.SyncServerAuthApi
import com.oblafen.ring.data.remote.dto.RefreshTokenReq
import com.oblafen.ring.data.remote.error.isTokenError
import com.oblafen.ring.data.session.CloudSession
import com.oblafen.ring.data.session.CloudSessionStore
import com.oblafen.ring.data.session.InstallIdentityProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * Token 自动刷新协调器：统一处理 token 过期检测和自动刷新。
 *
 * 核心设计：
 * 1. 串行化刷新：Mutex 保证同一时刻只有一个 refresh 请求
 * 2. 失败计数：记录连续失败次数，刷新成功后清零
 * 3. Session 清理：refreshToken 过期或强制失效时清理本地 session
 */
class TokenRefreshCoordinator(
    private val authApi: SyncServerAuthApi,
    private val secureSessionStore: CloudSessionStore,
    private val installIdentityStore: InstallIdentityProvider,
    private val logger: TokenRefreshLogger = AndroidTokenRefreshLogger
) {
    private val refreshMutex = Mutex()
    /**
     * Counts refresh attempts that failed with an exception and did not clear the session. Only a
     * committed refresh resets it, and it is read only in log messages.
     */
    private var refreshFailCount = 0

    /**
     * 确保 access token 有效；必要时自动刷新。
     *
     * @return 有效的 access token；access token 已过期、刷新失败或安装身份不匹配时返回 null。
     *         过期 access token 绝不会作为请求凭证发送。
     */
    suspend fun ensureValidAccessToken(): String? {
        val session = secureSessionStore.getSession() ?: return null

        // access token 无效或即将过期时刷新
        if (!session.isAccessTokenValid() || session.isAccessTokenExpiringSoon()) {
            val refreshedToken = refreshAndGetToken()
            if (refreshedToken != null) return refreshedToken

            // Refresh gave nothing, but the store may still hold a usable token. An example is an
            // expiring-soon but valid token after a network error, or one saved by another caller.
            // Only a still-valid token is returned, so an expired one is never sent.
            val latestSession = secureSessionStore.getSession()
            if (latestSession?.isAccessTokenValid() == true) {
                return latestSession.accessToken
            }
            return null
        }

        return session.accessToken
    }

    /**
     * 同步调用 refresh 接口获取新的 access token。
     *
     * 串行化设计：并发调用时第二个调用会等待第一个完成。
     *
     * @return 新的 access token，失败返回 null。
     */
    suspend fun refreshAndGetToken(): String? = refreshMutex.withLock {
        refreshLocked(force = false)
    }

    /**
     * 收到 401 后强制刷新 access token。
     *
     * 串行化后若当前 token 已不同且仍有效，说明另一个刷新线程已经成功更新会话，
     * 本调用直接使用新 token，不会再调用 refresh。
     */
    suspend fun refreshAfterUnauthorized(rejectedAccessToken: String): String? =
        refreshMutex.withLock {
            // With no session there is nothing to refresh, so the caller gets null.
            val session = secureSessionStore.getSession() ?: return@withLock null
            // Suppose calls A and B both got a 401 for token T. A refreshes to T2 first. B then
            // sees T2 differing from T and still valid, so it returns T2 instead of rotating the
            // refresh token a second time.
            if (session.accessToken != rejectedAccessToken && session.isAccessTokenValid()) {
                return@withLock session.accessToken
            }
            refreshLocked(force = true)
        }

    private suspend fun refreshLocked(force: Boolean): String? {
        val session = secureSessionStore.getSession() ?: return null

        val localInstallId = installIdentityStore.getClientUserId()
        // The session belongs to another install identity, so it is dropped rather than refreshed
        // under the local id.
        if (session.clientUserId != localInstallId) {
            secureSessionStore.clearSessionIfCurrent(session)
            logger.warning("refreshAndGetToken: installation identity mismatch")
            return null
        }

        // 再次检查是否需要刷新（双重检查，防止竞态）
        if (!force &&
            session.isAccessTokenValid() &&
            !session.isAccessTokenExpiringSoon()
        ) {
            return session.accessToken
        }

        // refresh token 已过期 → 必要时清理会话并返回 null
        if (!session.isRefreshTokenValid()) {
            logger.warning("refreshAndGetToken: refresh token expired, cannot refresh")
            // With an expired refresh token, the session is cleared only if it can no longer serve
            // requests: on a forced refresh or when the access token is already invalid. An
            // expiring-soon but valid token is kept until it lapses.
            if (force || !session.isAccessTokenValid()) {
                handleTokenInvalid(session)
            }
            return null
        }

        return try {
            // 调用 refresh 接口
            val resp =
                authApi.refreshToken(
                    RefreshTokenReq(
                        refreshToken = session.refreshToken,
                        clientUserId = localInstallId
                    )
                )

            // "0" means success. For any other code, only codes accepted by isTokenError clear the
            // session. The rest leave it for a later attempt without touching the failure count.
            if (resp.code != "0") {
                logger.warning("refreshAndGetToken: refresh failed, code=${resp.code}")
                val shouldClear = isTokenError(resp.code)
                if (shouldClear) {
                    handleTokenInvalid(session)
                }
                return null
            }

            val data = resp.data
            if (data == null) {
                logger.warning("refreshAndGetToken: response data is null")
                return null
            }

            // copy keeps clientUserId and the other session fields. A null generateMockData
            // becomes false.
            val refreshedSession = session.copy(
                accessToken = data.accessToken,
                accessTokenExpiresAt = data.accessTokenExpiresAt,
                refreshToken = data.refreshToken,
                refreshTokenExpiresAt = data.refreshTokenExpiresAt,
                generateMockData = data.generateMockData == true
            )
            // Server data that fails the local validity checks is discarded, and the old session
            // is left in place.
            if (!refreshedSession.isStructurallyValid() ||
                !refreshedSession.isAccessTokenValid() ||
                !refreshedSession.isRefreshTokenValid()
            ) {
                logger.warning("refreshAndGetToken: refreshed session is invalid")
                return null
            }

            // 只有当前仍是本次参与刷新的会话，才提交服务端返回的轮换 token。
            // 避免退出或重新登录后，旧 refresh 结果覆盖新会话。
            if (!secureSessionStore.saveSessionIfCurrent(session, refreshedSession)) {
                logger.warning("refreshAndGetToken: session changed before refresh commit")
                return null
            }

            refreshFailCount = 0
            logger.debug("refreshAndGetToken: token refreshed successfully")
            refreshedSession.accessToken
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is neither logged nor counted as a refresh
            // failure.
            throw e
        } catch (e: HttpException) {
            // A 401 from the refresh endpoint means the refresh credentials were rejected, so the
            // session is cleared instead of counted as a transient failure.
            if (e.code() == 401) {
                handleTokenInvalid(session)
                logger.warning("refreshAndGetToken: refresh endpoint rejected session")
                null
            } else {
                refreshFailCount++
                logger.error("refreshAndGetToken: HTTP exception, count=$refreshFailCount", e)
                null
            }
        } catch (e: Exception) {
            refreshFailCount++
            logger.error("refreshAndGetToken: exception, count=$refreshFailCount", e)
            null
        }
    }

    /**
     * Runs without the mutex. It clears the session only while the store still holds the rejected
     * token, so a session already refreshed or replaced survives.
     */
    fun invalidateRejectedAccessToken(rejectedAccessToken: String) {
        val session = secureSessionStore.getSession() ?: return
        if (session.accessToken == rejectedAccessToken) {
            handleTokenInvalid(session)
        }
    }

    /**
     * Session 无效时的处理：仅当会话仍是预期会话时清理本地 Session。
     */
    private fun handleTokenInvalid(expectedSession: CloudSession) {
        // A false result means another path already replaced or cleared this session, so nothing
        // is removed.
        if (secureSessionStore.clearSessionIfCurrent(expectedSession)) {
            logger.info("handleTokenInvalid: session cleared due to token invalid")
        } else {
            logger.debug("handleTokenInvalid: session already changed; stale invalidation ignored")
        }
    }

    /**
     * 获取当前 Session（用于外部校验）。
     */
    fun getCurrentSession(): CloudSession? {
        return secureSessionStore.getSession()
    }
}
