package com.oblafen.ring.data.remote

import com.google.gson.Gson
import com.oblafen.ring.data.remote.api.SyncServerAppApi
import com.oblafen.ring.data.remote.api.SyncServerAuthApi
import com.oblafen.ring.data.remote.api.SyncServerDataApi
import com.oblafen.ring.data.remote.api.SyncServerDeviceApi
import com.oblafen.ring.data.remote.api.SyncServerProfileApi
import com.oblafen.ring.data.remote.auth.AccessTokenAuthenticator
import com.oblafen.ring.data.remote.auth.TokenRefreshCoordinator
import com.oblafen.ring.data.session.InstallIdentityStore
import com.oblafen.ring.data.session.SecureSessionStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Holds one assembled network graph. refreshAuthApi runs on its own client with no authenticator,
 * while the other four APIs share retrofit and okHttpClient, which do have one, bound to
 * tokenRefreshCoordinator.
 */
data class NetworkDependencies(
    val installIdentityStore: InstallIdentityStore,
    val secureSessionStore: SecureSessionStore,
    val accessTokenAuthenticator: AccessTokenAuthenticator,
    val tokenRefreshCoordinator: TokenRefreshCoordinator,
    val refreshAuthApi: SyncServerAuthApi,
    val retrofit: Retrofit,
    val gson: Gson,
    val okHttpClient: OkHttpClient,
    val appApi: SyncServerAppApi,
    val profileApi: SyncServerProfileApi,
    val deviceApi: SyncServerDeviceApi,
    val dataApi: SyncServerDataApi,
)
