/*
 * Answers OkHttp 401 challenges by asking the bound TokenRefreshCoordinator for a new access token
 * and retrying the request with it as a Bearer header. Until bind is called, every challenge is
 * given up by returning null.
 */
package com.oblafen.ring.data.remote.auth

import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class AccessTokenAuthenticator : Authenticator {

    @Volatile
    private var tokenRefreshCoordinator: TokenRefreshCoordinator? = null

    fun bind(coordinator: TokenRefreshCoordinator) {
        tokenRefreshCoordinator = coordinator
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        val coordinator = tokenRefreshCoordinator ?: return null
        // Returning null for the refresh call itself keeps a failed refresh from starting another
        // refresh.
        if (response.request.url.encodedPath.endsWith(REFRESH_PATH)) return null

        val failedAccessToken = response.request.header(AUTHORIZATION_HEADER)
            ?.removePrefix(BEARER_PREFIX)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null

        // A refreshed token was already rejected once; stop retrying.
        if (response.responseCount() >= MAX_ATTEMPTS) {
            coordinator.invalidateRejectedAccessToken(failedAccessToken)
            return null
        }

        // Blocks the OkHttp calling thread until the coordinator finishes; a null token means the
        // request is not retried.
        val refreshedAccessToken = runBlocking {
            coordinator.refreshAfterUnauthorized(failedAccessToken)
        } ?: return null

        return response.request.newBuilder()
            .header(AUTHORIZATION_HEADER, BEARER_PREFIX + refreshedAccessToken)
            .build()
    }

    /**
     * Counts this response plus its chain of prior responses, so a retried request that fails
     * again gives 2.
     */
    private fun Response.responseCount(): Int {
        var count = 1
        var prior = priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }

    private companion object {
        const val AUTHORIZATION_HEADER = "Authorization"
        const val BEARER_PREFIX = "Bearer "
        const val REFRESH_PATH = "/auth/token/refresh"
        const val MAX_ATTEMPTS = 2
    }
}
