/*
 * Checks the token refresh path end to end against a local stub cloud server. Each step first
 * plants a guest session whose access token has already lapsed, then drives either the refresh
 * coordinator directly or an authenticated API call. The three steps run in order in one test and
 * share the stored session, so a refresh token rotated by one step is what the next step reuses.
 */
package com.oblafen.ring.data.remote

import com.oblafen.ring.data.remote.api.SyncServerAuthApi
import com.oblafen.ring.data.remote.dto.GuestSessionReq
import com.oblafen.ring.data.remote.dto.UpdateAppStateReq
import com.oblafen.ring.data.session.CloudSession
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.stubs.cloud.CloudServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    /**
     * Port 0 lets the stub pick a free port, which is read back through baseUrl when the
     * dependencies are built.
     */
    private val server = CloudServer.start(0)

    @After
    fun stop() = server.stop()

    /** A guest session stored as CloudAuthRepository stores it, its access token already expired. */
    private fun expiredGuest(deps: NetworkDependencies): CloudSession = runBlocking {
        // An access lifetime of 1 followed by the 20 ms sleep below makes the issued access token
        // lapse before the session is saved.
        server.setTokenLifetimes(1, 3_600_000)
        val clientUserId = deps.installIdentityStore.getClientUserId()
        val data = deps.retrofit.create(SyncServerAuthApi::class.java)
            .guestSession(GuestSessionReq(clientUserId, null, null, null, null, null, null, null)).data
        Thread.sleep(20)
        // Long lifetimes are restored so the tokens issued by the refresh stay valid for the rest
        // of the test.
        server.setTokenLifetimes(600_000, 3_600_000)
        CloudSession(
            data.serverUserId, 1L, clientUserId, AccountType.GUEST, null,
            data.accessToken, data.accessTokenExpiresAt, data.refreshToken, data.refreshTokenExpiresAt,
        ).also { deps.secureSessionStore.saveSession(it) }
    }

    @Test
    fun expiredTokenIsRefreshedBeforeUseAndAfterA401() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val deps = NetworkModule.createDependencies(RuntimeEnvironment.getApplication(), server.baseUrl())

        // Before cloud work: the coordinator rotates the expired pair.
        val first = expiredGuest(deps)
        val token = deps.tokenRefreshCoordinator.ensureValidAccessToken()
        // The returned token is the one now stored, and the refresh token was rotated along with
        // it.
        assertEquals(deps.secureSessionStore.getSession()!!.accessToken, token)
        assertNotEquals(first.refreshToken, deps.secureSessionStore.getSession()!!.refreshToken)

        // On a 401 the authenticator refreshes and the request is replayed with the new token.
        val second = expiredGuest(deps)
        val reply = deps.profileApi.updateAppState(UpdateAppStateReq(true, false, false, 1L))
        assertEquals("0", reply.code)
        assertNotEquals(second.accessToken, deps.secureSessionStore.getSession()!!.accessToken)

        // A refresh token the server no longer accepts ends the session.
        val third = expiredGuest(deps)
        // The second session's refresh token was already rotated away by the 401 refresh above, so
        // the server refuses it; the coordinator then returns null and clears the stored session.
        deps.secureSessionStore.saveSession(third.copy(refreshToken = second.refreshToken))
        assertNull(deps.tokenRefreshCoordinator.ensureValidAccessToken())
        assertNull(deps.secureSessionStore.getSession())
    }
}
