/*
 * Builds the client-side objects the app wires up once a local identity exists, for use in tests:
 * a database, a local cloud server, network dependencies pointed at that server, and the two auth
 * repositories. The constructor does all of this in a fixed order because each step needs what the
 * step before it made. First comes the bootstrap snapshot, then the user repository, then the
 * network dependencies, then the cloud auth, then the email auth. Tests call register() to create
 * an account through the email flow and must call close() afterwards.
 */
package com.oblafen.ring.data.cloud

import android.content.Context
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.resetDatabaseSingleton
import com.oblafen.ring.data.remote.NetworkDependencies
import com.oblafen.ring.data.remote.NetworkModule
import com.oblafen.ring.data.remote.api.SyncServerAuthApi
import com.oblafen.ring.data.session.SharedPreferencesRememberedEmailStore
import com.oblafen.ring.data.user.AppStateRepository
import com.oblafen.ring.data.user.LegacyUserMigrationCoordinator
import com.oblafen.ring.data.user.LegacyUserPreferencesDataSource
import com.oblafen.ring.data.user.RoomLocalIdentityBootstrapStore
import com.oblafen.ring.data.user.UserRepositoryImpl
import com.oblafen.ring.domain.auth.EmailAuthResult
import com.oblafen.ring.stubs.cloud.CloudServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import stubs.keystore.AndroidKeyStoreStandIn
import java.util.UUID

/**
 * The cloud client as RingApp assembles it after the local identity is ready (RuntimeAfterConsent,
 * initializeAfterLocalIdentity, initCloudSync), against the cloud server stand-in.
 */
internal class CloudRig {
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The clients below reach this server only through server.baseUrl(), so no address is fixed in
     * the rig.
     */
    val server: CloudServer = CloudServer.start(0)
    val dispatchers = DispatcherProvider()
    /**
     * This is the process-wide instance; close() closes it and clears it so that the next rig
     * opens its own.
     */
    val db: AppDatabase = AppDatabase.getInstance(context)
    val users: UserRepositoryImpl
    val appState: AppStateRepository
    val deps: NetworkDependencies
    val cloudAuth: CloudAuthRepository
    val emailAuth: EmailAuthRepository

    init {
        // Runs before any other object is built, so anything created below that uses the Android
        // key store finds it installed.
        AndroidKeyStoreStandIn.install()
        // The bootstrap moves legacy preference data into Room and returns the user and app state
        // the repositories start from. getOrThrow turns a failed bootstrap into a failure while
        // the rig is being constructed.
        val snapshot = runBlocking {
            LegacyUserMigrationCoordinator(LegacyUserPreferencesDataSource(context), RoomLocalIdentityBootstrapStore(db))
                .bootstrap().getOrThrow()
        }
        users = UserRepositoryImpl(db.userProfileDao(), dispatchers, snapshot.user)
        appState = AppStateRepository(db.appStateDao(), snapshot.appState)
        deps = NetworkModule.createDependencies(context, server.baseUrl())
        val authApi = deps.retrofit.create(SyncServerAuthApi::class.java)
        val remembered = SharedPreferencesRememberedEmailStore(context)
        // The current user is read once, blocking, and handed over as the repository's starting
        // user.
        cloudAuth = CloudAuthRepository(
            authApi, deps.installIdentityStore, deps.secureSessionStore, deps.tokenRefreshCoordinator, users,
            runBlocking { users.getCurrentUser() }, dispatchers, remembered,
        )
        // The email flow takes the cloud repository's guest-session step and the token
        // coordinator's access-token check as function references. Both repositories therefore act
        // on the same session and identity stores. The metadata lambda supplies fixed client
        // details for each request.
        emailAuth = EmailAuthRepository(
            authApi, deps.installIdentityStore, deps.secureSessionStore, users, cloudAuth::ensureGuestSession,
            deps.tokenRefreshCoordinator::ensureValidAccessToken, dispatchers,
            { EmailAuthMetadata("1.1.8", Build.MODEL, "14", "en-US", "UTC") }, remembered,
        )
    }

    /** Registers a fresh email from the login screen; returns it (password [PASSWORD]). */
    fun register(): String = runBlocking {
        val email = "u${UUID.randomUUID().toString().take(8)}@example.com"
        emailAuth.sendRegistrationCode(email)
        // The code is read back from the server for this exact address, so a test never has to see
        // the mail. Any result other than Success(Unit) fails the test here.
        assertEquals(EmailAuthResult.Success(Unit), emailAuth.register(email, server.lastCode(email), PASSWORD))
        email
    }

    /**
     * Without this, the server keeps running and the next rig would get back this rig's database
     * instance.
     */
    fun close() {
        server.stop()
        resetDatabaseSingleton()
    }

    companion object {
        const val PASSWORD = "abc12345"
    }
}
