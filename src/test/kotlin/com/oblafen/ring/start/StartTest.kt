/*
 * Launches MainActivity under Robolectric and checks where start-up lands. A first launch shows
 * consent, a returning registered user reaches home, and a guest who hasn't finished onboarding
 * lands on it. An update dialog appears when the stub server holds a newer version, and a progress
 * dialog shows while account deletion runs. Earlier-launch state is built through the app's own
 * repositories and AppHost before the activity is created, and screens are checked by polling for
 * resource strings among the texts shown.
 */
package com.oblafen.ring.start

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.BuildConfig
import com.oblafen.ring.MainActivity
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.PrivacyConsentStore
import com.oblafen.ring.domain.auth.EmailAuthResult
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import kotlinx.coroutines.launch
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
    /**
     * Supplies the stub cloud server the app talks to, used here for verification codes and
     * published versions.
     */
    @get:Rule val host = HostRule()
    private val app: RingApp = ApplicationProvider.getApplicationContext()

    private fun str(id: Int) = app.getString(id)

    /**
     * Polls until the string's presence on screen matches shown, so it can also wait for a text to
     * go away.
     */
    private fun Activity.waitForText(id: Int, shown: Boolean = true) =
        AppHost.waitFor("\"${str(id)}\" shown=$shown") { (str(id) in ScreenTools.texts(this)) == shown }

    /** What an earlier launch left: consent given, and the account it registered with onboarding done. */
    private fun registeredEarlier() {
        PrivacyConsentStore(app).accept()
        AppHost.start()
        // The nanoTime suffix gives each run its own address.
        val email = "start${System.nanoTime()}@example.com"
        val auth = app.emailAuthRepository!!
        AppHost.io { auth.sendRegistrationCode(email) }
        // The code is taken from what the stub server sent to this address.
        assertEquals(EmailAuthResult.Success(Unit), AppHost.io { auth.register(email, host.server.lastCode(email), "abc12345") })
        AppHost.io { app.appStateRepository.setOnboardingCompleted(true) }
    }

    /**
     * setup drives the activity through create, start and resume.
     */
    private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun firstLaunchShowsConsentAndAcceptingLeadsToLogin() {
        val activity = launch()
        activity.waitForText(R.string.first_consent_title)
        ScreenTools.clickText(activity, str(R.string.first_consent_accept))
        activity.waitForText(R.string.auth_login_button)
    }

    @Test
    fun returningRegisteredUserLandsOnHomeAndTheBottomBarReachesEachTab() {
        registeredEarlier()
        val activity = launch()
        activity.waitForText(R.string.home_discovery_title)
        // Each tab label is clicked and a text from its screen awaited; the last entry returns to
        // home.
        mapOf(
            R.string.tab_health to R.string.hr_measure_title, R.string.tab_sport to R.string.sport_recent,
            R.string.tab_profile to R.string.profile_account_security, R.string.tab_home to R.string.home_discovery_title,
        ).forEach { (tab, text) ->
            ScreenTools.clickText(activity, str(tab))
            activity.waitForText(text)
        }
    }

    @Test
    fun guestWithOnboardingUnfinishedLandsOnOnboarding() {
        PrivacyConsentStore(app).accept()
        AppHost.start()
        AppHost.io { app.cloudAuthRepository!!.continueAsGuest().getOrThrow() }
        launch().waitForText(R.string.locale_settings_title)
    }

    @Test
    fun updateDialogShowsWhenTheServerHoldsANewerVersion() {
        host.server.publishAppVersion("9.0.0", 900, false, "Ring 9.0.0", "Faster sync", ByteArray(64))
        registeredEarlier()
        val activity = launch()
        AppHost.waitFor("update dialog") { "Ring 9.0.0" in ScreenTools.texts(activity) }
    }

    @Test
    fun accountDeletionDialogShowsWhileDeletionRuns() {
        registeredEarlier()
        val activity = launch()
        activity.waitForText(R.string.home_discovery_title)
        // The stub is stopped so the socket below can take its port, which the app's base URL
        // names.
        host.server.stop()
        // A server that takes the request and doesn't answer while the test looks; closing it fails the request.
        ServerSocket(URI(BuildConfig.API_BASE_URL).port, 50, InetAddress.getLoopbackAddress()).use {
            // Deletion is launched in the app scope so the test thread can keep polling for the
            // dialog.
            app.appScope.launch { app.deleteCurrentAccount() }
            activity.waitForText(R.string.account_delete_progress)
        }
        // Once use closes the socket the request fails, and the dialog must close.
        activity.waitForText(R.string.account_delete_progress, shown = false)
    }
}
