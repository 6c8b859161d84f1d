/*
 * Stamps each outgoing request with JSON content headers and client identification before passing
 * it down the chain. Each header() call replaces any header of the same name that the caller set.
 */
package com.oblafen.ring.data.remote.interceptor

import com.oblafen.ring.data.session.InstallIdentityStore
import okhttp3.Interceptor
import okhttp3.Response
import java.util.UUID

class CommonHeaderInterceptor(
    private val installIdentityStore: InstallIdentityStore,
    private val appVersion: String,
    private val platform: String = "android"
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        return chain.proceed(
            original.newBuilder()
                .header("Accept", "application/json")
                .header("Content-Type", "application/json; charset=utf-8")
                .header("X-Request-Id", UUID.randomUUID().toString())
                .header("X-Client-Platform", platform)
                .header("X-App-Version", appVersion)
                .header("X-Client-User-Id", installIdentityStore.getClientUserId())
                .header("X-Timezone", "Asia/Shanghai")
                .build()
        )
    }
}
