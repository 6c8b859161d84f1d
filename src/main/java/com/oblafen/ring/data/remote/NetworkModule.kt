/*
 * Builds the app's networking objects by hand and returns them bundled in a NetworkDependencies.
 * createDependencies creates the install identity and session stores and wraps them in header and
 * token interceptors. It builds two OkHttp clients from one shared builder: a main client whose
 * authenticator handles 401 responses, and a refresh client without one. A TokenRefreshCoordinator
 * built on the refresh client's auth API is then bound into the authenticator, while Gson is
 * cached in this object and reused by every graph.
 */
package com.oblafen.ring.data.remote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oblafen.ring.BuildConfig
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.remote.api.SyncServerAppApi
import com.oblafen.ring.data.remote.api.SyncServerAuthApi
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.api.SyncServerDeviceApi
import com.oblafen.ring.data.remote.api.SyncServerProfileApi
import com.oblafen.ring.data.remote.auth.AccessTokenAuthenticator
import com.oblafen.ring.data.remote.auth.TokenRefreshCoordinator
import com.oblafen.ring.data.remote.interceptor.AccessTokenInterceptor
import com.oblafen.ring.data.remote.interceptor.CommonHeaderInterceptor
import com.oblafen.ring.data.session.InstallIdentityStore
import com.oblafen.ring.data.session.SecureSessionStore
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 简易 DI 容器：手工构建 Retrofit / OkHttp / Api 单例。
 */
object NetworkModule {
    /**
     * Per-client limits in seconds; both clients built here get the same values because they share
     * baseClientBuilder.
     */
    private const val CONNECT_TIMEOUT_SECONDS = 15L
    private const val READ_TIMEOUT_SECONDS = 30L
    private const val WRITE_TIMEOUT_SECONDS = 30L
    private const val TAG = "RingApp"

    /**
     * Null until the first getGson call stores the built instance.
     */
    private var gson: Gson? = null

    fun getGson(): Gson {
        // Builds and stores a lenient Gson on first use, then returns that same instance on later
        // calls, so every Retrofit built here shares one converter setup.
        return gson ?: GsonBuilder()
            .setLenient()
            .create()
            .also { gson = it }
    }

    fun provideOkHttpClient(
        commonHeaderInterceptor: CommonHeaderInterceptor,
        accessTokenInterceptor: AccessTokenInterceptor,
        accessTokenAuthenticator: AccessTokenAuthenticator,
    ): OkHttpClient {
        // OkHttp consults the authenticator only when a response comes back 401, after the
        // interceptors have already attached their headers.
        return baseClientBuilder(commonHeaderInterceptor, accessTokenInterceptor)
            .authenticator(accessTokenAuthenticator)
            .build()
    }

    private fun provideRefreshOkHttpClient(
        commonHeaderInterceptor: CommonHeaderInterceptor,
        accessTokenInterceptor: AccessTokenInterceptor,
    ): OkHttpClient {
        // No authenticator here, so a 401 from a refresh call goes back to the caller instead of
        // starting another refresh through the coordinator.
        return baseClientBuilder(commonHeaderInterceptor, accessTokenInterceptor).build()
    }

    /**
     * Interceptors run in the order added: common headers, then the access token, then logging, so
     * each log line reflects the request as finally sent.
     */
    private fun baseClientBuilder(
        commonHeaderInterceptor: CommonHeaderInterceptor,
        accessTokenInterceptor: AccessTokenInterceptor,
    ): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .addInterceptor(commonHeaderInterceptor)
        .addInterceptor(accessTokenInterceptor)
        .addInterceptor(
            HttpLoggingInterceptor { message ->
                // 通过 AppLogger 输出 HTTP 日志。
                AppLogger.d(TAG, "[HTTP] $message")
            }.apply {
                // BASIC：仅请求行与响应行，不打印 body。
                level = HttpLoggingInterceptor.Level.BASIC
                // Redaction only shows in output at HEADERS level or above; at BASIC no headers
                // are printed at all.
                redactHeader("Authorization")
                redactHeader("X-Client-User-Id")
            },
        )

    /**
     * Retrofit requires baseUrl to end with a slash and throws IllegalArgumentException otherwise.
     */
    fun provideRetrofit(
        baseUrl: String,
        client: OkHttpClient,
        gson: Gson,
    ): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    /** 便利入口：装配好一套接口；baseUrl / appVersion 默认取构建设置（BuildConfig）。 */
    fun createDependencies(
        context: Context,
        baseUrl: String = BuildConfig.API_BASE_URL,
        appVersion: String = BuildConfig.VERSION_NAME,
    ): NetworkDependencies {
        // Each call creates fresh stores; the same instances go to the interceptors and the
        // coordinator, so all of them read and write one session.
        val installIdentityStore = InstallIdentityStore(context)
        val secureSessionStore = SecureSessionStore(context)
        val commonHeaderInterceptor = CommonHeaderInterceptor(installIdentityStore, appVersion)
        val accessTokenInterceptor = AccessTokenInterceptor(secureSessionStore, installIdentityStore)
        // Created unbound because the coordinator it needs depends on refreshAuthApi, which is
        // built further down.
        val accessTokenAuthenticator = AccessTokenAuthenticator()

        val gson = getGson()
        val okHttpClient = provideOkHttpClient(
            commonHeaderInterceptor = commonHeaderInterceptor,
            accessTokenInterceptor = accessTokenInterceptor,
            accessTokenAuthenticator = accessTokenAuthenticator,
        )
        val retrofit = provideRetrofit(baseUrl, okHttpClient, gson)
        // The refresh API gets its own Retrofit on the authenticator-less client, with the same
        // baseUrl, interceptors and Gson as the main one.
        val refreshAuthApi = provideRetrofit(
            baseUrl = baseUrl,
            client = provideRefreshOkHttpClient(commonHeaderInterceptor, accessTokenInterceptor),
            gson = gson,
        ).create(SyncServerAuthApi::class.java)
        // The one coordinator of this graph: a 401 on the main client is refreshed through it.
        val tokenRefreshCoordinator = TokenRefreshCoordinator(refreshAuthApi, secureSessionStore, installIdentityStore)
        // Binding closes the cycle between authenticator and coordinator; it happens before the
        // graph is returned, so callers never receive an unbound okHttpClient.
        accessTokenAuthenticator.bind(tokenRefreshCoordinator)

        // The four remaining APIs all come from the main retrofit, so they share okHttpClient and
        // its 401 handling.
        return NetworkDependencies(
            installIdentityStore = installIdentityStore,
            secureSessionStore = secureSessionStore,
            accessTokenAuthenticator = accessTokenAuthenticator,
            tokenRefreshCoordinator = tokenRefreshCoordinator,
            refreshAuthApi = refreshAuthApi,
            retrofit = retrofit,
            gson = gson,
            okHttpClient = okHttpClient,
            appApi = retrofit.create(SyncServerAppApi::class.java),
            profileApi = retrofit.create(SyncServerProfileApi::class.java),
            deviceApi = retrofit.create(SyncServerDeviceApi::class.java),
            dataApi = retrofit.create(SyncServerDataApi::class.java),
        )
    }
}
