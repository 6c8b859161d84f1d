package com.oblafen.ring.ui.login

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.oblafen.ring.MainActivity
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.PrivacyConsentStore
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.testing.HostRule
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The login screen's jobs, through MainActivity as the start gate opens it, against the cloud server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val host = HostRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication() as RingApp
    private val email = "user${System.nanoTime()}@example.com"

    /** An account made through the app's repositories, then logged out, so the start gate opens the login route. */
    private fun account() {
        PrivacyConsentStore(app).accept()
        app.startRuntimeAfterConsent()
        val job = CoroutineScope(Dispatchers.IO).async {
            app.awaitLocalIdentityReady()
            app.awaitCloudAuthReady()
            app.emailAuthRepository!!.sendRegistrationCode(email)
            app.emailAuthRepository!!.register(email, host.server.lastCode(email), PASSWORD)
            app.cloudAuthRepository!!.logout().getOrThrow()
        }
        // The start-up completes on the main thread: run its looper until the account is made.
        val deadline = System.currentTimeMillis() + 20_000
        while (!job.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        runBlocking { job.await() }
    }

    init { org.robolectric.shadows.ShadowLog.stream = System.out }
    private fun open() {
        PrivacyConsentStore(app).accept()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { tagShown(AuthTestTags.LoginButton) }
    }

    private fun waitFor(check: () -> Boolean) = try { compose.waitUntil(10_000, check) } catch (e: Throwable) { dump(); throw e }
    private fun tagShown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    private fun banner(res: Int) = compose.onNodeWithTag(AuthTestTags.ErrorBanner).assert(hasText(app.getString(res)))
    private fun dump() = println(compose.onRoot().printToString())

    @Test
    fun loginWithEmailAndPassword() {
        account()
        open()
        type(AuthTestTags.EmailField, email)
        type(AuthTestTags.PasswordField, "wrong1234")
        tap(AuthTestTags.AgreementToggle)
        tap(AuthTestTags.LoginButton)
        waitFor { tagShown(AuthTestTags.ErrorBanner) }
        banner(R.string.auth_error_invalid_credentials)

        type(AuthTestTags.PasswordField, PASSWORD)
        tap(AuthTestTags.LoginButton)
        waitFor { !tagShown(AuthTestTags.LoginButton) }
        dump()
        assertEquals(email, app.cloudAuthRepository!!.sessionState.value!!.email)
        assertEquals(AccountType.REGISTERED, app.userRepository.currentUser.value!!.accountType)
    }

    private companion object {
        const val PASSWORD = "abc12345"
    }
}
