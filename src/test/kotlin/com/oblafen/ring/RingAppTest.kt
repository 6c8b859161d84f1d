/*
 * Robolectric tests that run the real RingApp against a test host. HostRule supplies the server,
 * AppHost starts the app runtime, io runs suspend code, and waitFor polls until a condition holds.
 * Each test first starts the runtime through startRuntime and then checks one area: local identity
 * and guest login, the ring SDK's connect and measurement listeners, the foreground reconnect and
 * delayed device upload, health analysis after a sync, account deletion, or the review account's
 * demo data.
 */
package com.oblafen.ring

import android.app.Activity
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.MeasurementType
import com.oblafen.ring.data.cloud.AccountDeletionResult
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.review.ReviewAccountPolicy
import com.oblafen.ring.data.user.RoomLocalIdentityBootstrapStore
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.EmailAuthResult
import com.oblafen.ring.domain.user.UserAccount
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.AppHost.io
import com.oblafen.ring.testing.AppHost.waitFor
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** RingApp's jobs, on the app that Robolectric starts from the manifest. */
@RunWith(RobolectricTestRunner::class)
class RingAppTest {
    @get:Rule val host = HostRule()
    private val app = ApplicationProvider.getApplicationContext<RingApp>()
    /**
     * A getter, so the database instance is fetched on each use rather than when the test object
     * is built.
     */
    private val db get() = AppDatabase.getInstance(app)
    private val mac = "C1:2B:3C:4D:5E:6F" // the sample ring's

    /**
     * The !! fails the test when starting the runtime leaves no current user.
     */
    private fun startRuntime(): UserAccount {
        AppHost.start()
        return io { app.userRepository.getCurrentUser()!! }
    }

    /**
     * Reads the verification code the test server recorded for the email, then asserts that
     * registration succeeds.
     */
    private fun register(email: String) = io {
        val auth = app.emailAuthRepository!!
        auth.sendRegistrationCode(email)
        assertEquals(EmailAuthResult.Success(Unit), auth.register(email, host.server.lastCode(email), "abc12345"))
    }

    /**
     * A bound auto-connect device with no server device id, so the upload test can spot the server
     * binding when serverDeviceId turns non-null.
     */
    private fun ringDevice(userId: Long) = DeviceEntity(mac, userId, mac, "Ring R1", "R1", null, "1.0.2", null, 82, 7,
        isBound = true, isAutoConnectTarget = true, lastConnectedAt = null, lastDisconnectedAt = null,
        lastDisconnectReason = null, lastSyncAt = null, serverDeviceId = null, cloudBindingStatus = 0, createdAt = 1, updatedAt = 1)

    @Test
    fun afterConsentTheLocalIdentityAndCloudAuthBecomeReady() {
        // Before the runtime starts, the local identity must not be ready yet.
        assertFalse(app.localIdentityReady.isCompleted)
        val user = startRuntime()
        assertTrue(app.dbInitialized)
        assertEquals(user.userId, io { db.userProfileDao().findCurrent() }?.localUserId)
        // The cloud side answers: the guest is created on the server for the local user.
        val session = io { app.cloudAuthRepository!!.continueAsGuest().getOrThrow() }
        assertEquals(session.serverUserId, io { app.userRepository.getCurrentUser() }!!.serverUserId)
    }

    @Test
    fun ringSdkIsSetUpWithTheConnectAndDeviceToAppListeners() {
        startRuntime()
        assertTrue(io { app.ensureBleInitialized() })
        // The connect listener brings the SDK's codes to the connection state.
        AppHost.connectBehindCheck(app, mac)
        val client = app.bleClient
        assertEquals(10, app.connectStateFlow.value)
        // A measurement ends with the ring's device-to-app packet.
        assertEquals(Result.Success(Unit), io { client.measurementController.start(MeasurementType.HEART_RATE) })
        waitFor("measurement") { client.measurementController.state.value is MeasurementState.HeartRateResult }
        assertEquals(72, (client.measurementController.state.value as MeasurementState.HeartRateResult).record.bpm)
    }

    @Test
    fun foregroundReconnectsBehindTheLicenceCheckAndUploadsAfter30s() {
        val user = startRuntime()
        io { app.cloudAuthRepository!!.continueAsGuest().getOrThrow(); app.deviceRepository.upsertDevice(ringDevice(user.userId)) }
        val notices = mutableListOf<String>()
        // Notices are gathered in the app scope so the foreground test can assert on the first
        // one.
        app.appScope.launch { app.userNoticeEvents.collect { notices += it } }

        // Bluetooth is switched on before the activity reaches the foreground, so the foreground
        // reconnect is attempted.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        waitFor("refusal") { app.isAppForeground.value && notices.isNotEmpty() }
        // The ring's MAC authorization check is refused by the server: no connection is made.
        assertEquals("当前戒指未完成授权，请联系客服", notices.first())
        // Pausing and stopping the only activity sends the app to the background, and one idle
        // second lets that state settle.
        activity.pause().stop()
        ScreenTools.idle(1_000)
        assertFalse(app.isAppForeground.value)
        // Back in the background before 30 s: the pending upload is skipped.
        ScreenTools.idle(30_000)
        assertNull(io { db.deviceDao().findByUserAndMac(user.userId, mac) }!!.serverDeviceId)

        // Back in the foreground, a full 30 s idle lets the pending upload run.
        activity.start()
        ScreenTools.idle(30_000)
        // The upload wakes: the ring is bound to the account on the server.
        waitFor("upload") { io { db.deviceDao().findByUserAndMac(user.userId, mac) }?.serverDeviceId != null }
    }

    @Test
    fun aSyncSchedulesTheDailyHealthAnalysis() {
        val user = startRuntime()
        // Two days back, hourly readings from 8:00 to 20:00 give thirteen times, and 33 h adds a
        // fourteenth at 9:00 the next day.
        val day = LocalDate.now().minusDays(2)
        val d0 = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val times = (8..20).map { d0 + it * 3_600_000L } + (d0 + 33 * 3_600_000L)
        io {
            app.deviceRepository.upsertDevice(ringDevice(user.userId))
            app.healthRepository.upsertHeartRates(times.map {
                HeartRateEntity("", null, user.userId, mac, it, 72, 0, "device_history", createdAt = 1, updatedAt = 1)
            })
            RingAppSyncScheduler(app)("x")
        }
        waitFor("analysis") { app.dailyHealthAnalysisJob?.isCompleted == true }
        // The analysis row is keyed by the user id as text, the heart_rate type and the ISO date
        // of the day.
        assertNotNull(io { db.dailyAnalysisDao().getAnalysis("${user.userId}", "heart_rate", "$day") })
    }

    @Test
    fun deletingTheAccountWipesItHereAndOnTheServer() {
        val local = startRuntime()
        // Without a cloud session the server refuses the request, and nothing is wiped.
        assertEquals(AccountDeletionResult.REQUEST_FAILED, io { app.deleteCurrentAccount() })
        assertEquals(local, io { app.userRepository.getCurrentUser() })
        // nanoTime makes the address unique on each run, so registration does not meet an existing
        // account.
        val email = "gone-${System.nanoTime()}@example.com"
        register(email)
        // Holding the active sport guard makes deletion answer BUSY; the guard is cleared before
        // the real deletion.
        app.activeSportGuard.acquireForStart("s1", mac, 1, 1)
        assertEquals(AccountDeletionResult.BUSY, io { app.deleteCurrentAccount() })
        app.activeSportGuard.clear("test")

        assertEquals(AccountDeletionResult.SUCCESS, io { app.deleteCurrentAccount() })
        assertFalse(app.accountDeletionInProgress.value)
        assertNull(io { app.userRepository.getCurrentUser() })
        assertNull(io { db.userProfileDao().findCurrent() })
        assertNull(app.cloudAuthRepository!!.sessionState.value)
        val login = io { app.emailAuthRepository!!.login(email, "abc12345") }
        // After the wipe, the old credentials are rejected as invalid.
        assertTrue(login is EmailAuthResult.Failure && login.error is AuthError.InvalidCredentials)
        // A new account on the wiped install is stored whole, so the next start finds its identity.
        register("next-$email")
        val next = io { RoomLocalIdentityBootstrapStore(db).read() }
        assertEquals(io { app.userRepository.getCurrentUser() }!!.userId, next!!.user.userId)
    }

    @Test
    fun theReviewAccountGetsItsDemoDataAfterLogin() {
        startRuntime()
        val email = ReviewAccountPolicy.EMAIL
        register(email)
        // Logging out and back in gives a fresh session that the server marks for demo data.
        io { app.cloudAuthRepository!!.logout().getOrThrow() }
        assertEquals(EmailAuthResult.Success(Unit), io { app.emailAuthRepository!!.login(email, "abc12345") })
        // The server marks the review account's session; the app then writes the demo ring and today's report.
        assertTrue(app.emailAuthRepository!!.sessionState.value!!.generateMockData)
        val user = io { app.userRepository.getCurrentUser()!! }
        waitFor("demo data") { io { db.dailyAnalysisDao().getAnalysis("${user.userId}", "health_summary", "${LocalDate.now()}") } != null }
        // The demo device is recognised by its review_demo disconnect reason.
        assertEquals("review_demo", io { db.deviceDao().findByUserAndMac(user.userId, ReviewAccountPolicy.DEVICE_ID) }!!.lastDisconnectReason)
    }
}
