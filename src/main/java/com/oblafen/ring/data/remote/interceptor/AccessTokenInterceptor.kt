/*
 * Adds a bearer token from the stored cloud session to each OkHttp request, and passes the request
 * on unchanged when there is no usable session.
 */
package com.oblafen.ring.data.remote.interceptor

import com.oblafen.ring.data.session.CloudSessionStore
import com.oblafen.ring.data.session.InstallIdentityProvider
import com.oblafen.ring.data.session.clientUserId
import okhttp3.Interceptor
import okhttp3.Response

class AccessTokenInterceptor(
    private val secureSessionStore: CloudSessionStore,
    private val installIdentityProvider: InstallIdentityProvider
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // The session is read again on every request, so a token saved after login is used on the
        // very next call.
        val session = secureSessionStore.getSession()
        // Only attach the token when the stored session belongs to the current install identity
        if (session == null || session.accessToken.isNullOrEmpty() || session.clientUserId != installIdentityProvider.clientUserId) {
            return chain.proceed(original)
        }
        // header() replaces any Authorization header the caller already set instead of adding a
        // second one.
        return chain.proceed(
            original.newBuilder()
                .header("Authorization", "Bearer ${session.accessToken}")
                .build()
        )
    }
}
