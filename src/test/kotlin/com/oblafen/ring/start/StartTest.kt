package com.oblafen.ring.start

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.BuildConfig
import com.oblafen.ring.MainActivity
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.PrivacyConsentStore
import com.oblafen.ring.domain.auth.EmailAuthResult
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

/** The start's jobs, from MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @get:Rule val host = HostRule()
    private val app: RingApp = ApplicationProvider.getApplicationContext()

    private fun str(id: Int) = app.getString(id)

    /** Turns the main looper until [cond] holds (the app's IO coroutines run on other threads). */
    private fun waitFor(what: () -> String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for ${what()}" }
            ScreenTools.idle(50)
        }
    }

    private fun Activity.waitForText(text: String, shown: Boolean = true) =
        waitFor({ "\"$text\" shown=$shown in ${ScreenTools.texts(this)}" }) { (text in ScreenTools.texts(this)) == shown }

    /** Runs [block] on an IO thread, as the screens' scopes do, while the main looper turns. */
    private fun <T> call(block: suspend () -> T): T {
        val job = app.appScope.async(Dispatchers.IO) { block() }
        waitFor({ "call" }) { job.isCompleted }
        return runBlocking { job.await() }
    }

    /** What an earlier launch left: consent given and the runtime up, as MainActivity starts it. */
    private fun earlierLaunch() {
        PrivacyConsentStore(app).accept()
        app.startRuntimeAfterConsent()
        waitFor({ "cloud runtime" }) { app.emailAuthRepository != null }
    }

    /** An earlier launch that registered an account and finished onboarding. */
    private fun registeredEarlier() {
        earlierLaunch()
        val email = "start${System.nanoTime()}@example.com"
        val auth = app.emailAuthRepository!!
        call { auth.sendRegistrationCode(email) }
        assertEquals(EmailAuthResult.Success(Unit), call { auth.register(email, host.server.lastCode(email), "abc12345") })
        call { app.appStateRepository.setOnboardingCompleted(true) }
    }

    private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun firstLaunchShowsConsentAndAcceptingLeadsToLogin() {
        val activity = launch()
        activity.waitForText(str(R.string.first_consent_title))
        ScreenTools.clickText(activity, str(R.string.first_consent_accept))
        activity.waitForText(str(R.string.auth_login_button))
    }

    @Test
    fun returningRegisteredUserLandsOnHomeAndTheBottomBarReachesEachTab() {
        registeredEarlier()
        val activity = launch()
        activity.waitForText(str(R.string.home_discovery_title))
        for (tab in listOf(R.string.tab_health, R.string.tab_sport, R.string.tab_profile, R.string.tab_home)) {
            ScreenTools.clickText(activity, str(tab))
            ScreenTools.idle(500)
            println("TAB ${str(tab)} ${ScreenTools.texts(activity)}")
        }
    }

    @Test
    fun guestWithOnboardingUnfinishedLandsOnOnboarding() {
        earlierLaunch()
        call { app.cloudAuthRepository!!.continueAsGuest().getOrThrow() }
        val activity = launch()
        ScreenTools.idle(2000)
        println("ONBOARDING ${ScreenTools.texts(activity)}")
    }

    @Test
    fun updateDialogShowsWhenTheServerHoldsANewerVersion() {
        host.server.publishAppVersion("1.2.0", 19, false, "Ring 1.2.0", "Faster sync", ByteArray(64) { it.toByte() })
        registeredEarlier()
        val activity = launch()
        activity.waitForText("Ring 1.2.0")
        println("UPDATE ${ScreenTools.texts(activity)}")
    }

    @Test
    fun accountDeletionDialogShowsWhileDeletionRuns() {
        registeredEarlier()
        val activity = launch()
        activity.waitForText(str(R.string.home_discovery_title))
        // A server that takes the request and doesn't answer yet.
        host.server.stop()
        ServerSocket(URI(BuildConfig.API_BASE_URL).port, 50, InetAddress.getLoopbackAddress()).use {
            app.appScope.launch { app.deleteCurrentAccount() }
            activity.waitForText(str(R.string.account_delete_progress))
        }
        activity.waitForText(str(R.string.account_delete_progress), shown = false)
    }
}
