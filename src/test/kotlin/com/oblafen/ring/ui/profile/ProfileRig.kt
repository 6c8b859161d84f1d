package com.oblafen.ring.ui.profile

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.oblafen.ring.MainActivity
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.PrivacyConsentStore
import com.oblafen.ring.domain.auth.EmailAuthResult
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.testing.ScreenTools
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * MainActivity as the app starts it after consent (onboarding done, a guest or a registered cloud session), driven
 * through the compose rule's clock.
 */
internal class ProfileRig(private val compose: ComposeTestRule, private val host: HostRule) {
    val app: RingApp get() = RingApp.instance!!
    lateinit var activity: MainActivity

    /** Runs the main looper and the compose clock in small steps until [done]. */
    fun until(what: String, done: () -> Boolean) {
        repeat(6000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(5)
        }
        val screen = if (::activity.isInitialized) ScreenTools.texts(activity) else emptyList()
        throw AssertionError("timed out waiting for $what; screen: $screen; toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    /** Consent, the runtime, onboarding done and a cloud session; returns the registered email, or null for a guest. */
    fun signIn(registered: Boolean = false): String? {
        PrivacyConsentStore(app).accept()
        AppHost.start()
        AppHost.io { app.appStateRepository.setOnboardingCompleted(true) }
        if (!registered) return AppHost.io { app.cloudAuthRepository!!.continueAsGuest().getOrThrow() }.let { null }
        return register()
    }

    /** A new email registered (or bound, for a guest) through the app's email repository; returns it. */
    fun register(): String {
        val email = "p${System.nanoTime() % 100000}@example.com"
        val auth = app.emailAuthRepository!!
        AppHost.io { auth.sendRegistrationCode(email, "en") }
        assertEquals(EmailAuthResult.Success(Unit), AppHost.io { auth.register(email, host.server.lastCode(email), PASSWORD) })
        return email
    }

    /** MainActivity up to the home tab, then the profile tab through the bottom bar. */
    fun openProfile(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click("Me")
        return activity
    }

    /** The phone's Bluetooth on, and the ring connected through the layer behind the MAC check. */
    fun connectRing() {
        @Suppress("DEPRECATION") shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        AppHost.connectBehindCheck(app, MAC)
    }

    fun shows(text: String): Boolean = // false until the activity has set its content
        runCatching { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)

    fun click(text: String) {
        until("'$text'") { shows(text) }
        val node = compose.onAllNodesWithText(text)[0]
        runCatching { node.performScrollTo() } // outside a scrolling parent there is nothing to scroll
        node.performClick()
        compose.mainClock.advanceTimeBy(300)
    }

    /** Opens the wheel of [row], turns it to option [index] and confirms. */
    fun pick(row: String, index: Int, wheel: Int = 0) {
        click(row)
        until("the wheel") { shows("Cancel") }
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyAncestor(isDialog()))[wheel].performScrollToIndex(index)
        compose.onNode(hasText("Confirm") and hasAnyAncestor(isDialog())).performClick()
        until("the wheel to close") { !shows("Cancel") }
    }

    fun toast(text: String) = until("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    /** Asks the cloud upload for a run, as its interval does. */
    fun uploadRun() = AppHost.io { app.cloudAutoUploadScheduler!!.run { awaitIdle(); uploadOnce("test") } }

    /** The cloud server's [kind] ("users" or "devices") in its saved state (HostRule's stateFile). */
    fun onServer(kind: String): List<JsonObject> = JsonParser.parseString(host.stateFile!!.toFile().readText())
        .asJsonObject[kind].asJsonObject.entrySet().map { it.value.asJsonObject }

    companion object {
        const val MAC = "C1:2B:3C:4D:5E:6F"
        const val PASSWORD = "abc12345"
    }
}
