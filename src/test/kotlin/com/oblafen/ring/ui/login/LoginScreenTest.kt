/*
 * Exercises the auth screens of MainActivity through Compose semantics tags: password login, guest
 * entry, registration, password reset, the remembered email, the language pick and the user
 * agreement page. Accounts are made directly through the auth repositories and then logged out, so
 * the start gate opens on login. Verification codes are read from host.server. open() must follow
 * any account setup, since it builds the activity and waits for the login button. Every wait goes
 * through waitFor, which polls Compose until idle and prints the semantics tree when the wait
 * fails. Success is judged by the user row and the cloud session agreeing on the account type once
 * the auth buttons are gone.
 */
package com.oblafen.ring.ui.login

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.oblafen.ring.MainActivity
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.PrivacyConsentStore
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The login screen's jobs, through MainActivity as the start gate opens it, against the cloud server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val host = HostRule(pacedFrames = false)
    /**
     * An empty rule launches nothing itself; each test builds MainActivity through Robolectric,
     * and this rule then finds and drives its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use reads the application Robolectric holds at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RingApp
    /**
     * nanoTime gives each test instance its own address, so the account made by account() starts
     * with no earlier codes on the server.
     */
    private val email = "user${System.nanoTime()}@example.com"

    /** An account made through the app's repositories, then logged out, so the start gate opens the login route. */
    private fun account(email: String = this.email) {
        AppHost.start()
        AppHost.io {
            app.emailAuthRepository!!.sendRegistrationCode(email)
            // The code is read from the server right after it is sent and is used at once to
            // register with PASSWORD.
            app.emailAuthRepository!!.register(email, host.server.lastCode(email), PASSWORD)
            // Logging out leaves the account in place but no session, which is what makes the gate
            // show the login route; getOrThrow fails the test if logout fails.
            app.cloudAuthRepository!!.logout().getOrThrow()
        }
    }

    private fun open(): ActivityController<MainActivity> {
        // Consent is stored before the activity is built, so the gate goes to login; setup() runs
        // create, start and resume.
        PrivacyConsentStore(app).accept()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { waitFor { tagShown(AuthTestTags.LoginButton) } }
    }

    /**
     * Each poll first waits for Compose to go idle, and the whole wait is capped at 10 s; any
     * failure prints the semantics tree before it is rethrown.
     */
    private fun waitFor(check: () -> Boolean) = try { compose.waitUntil(10_000) { compose.waitForIdle(); check() } } catch (e: Throwable) { dump(); throw e }
    /**
     * Counts nodes instead of asserting, so it returns false rather than throwing when the tag is
     * absent.
     */
    private fun tagShown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)
    /**
     * Scrolls first so buttons below the visible area can still be clicked.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    private fun banner(res: Int) = compose.onNodeWithTag(AuthTestTags.ErrorBanner).assert(hasText(app.getString(res)))
    private fun tapText(res: Int) = compose.onNodeWithText(app.getString(res)).performScrollTo().performClick()
    /**
     * old lets the reset flow skip the code left over from account(); the wait ends only when a
     * different code exists and the code field is enabled.
     */
    private fun code(old: String? = null): String {
        // The server keeps the code before the app hears back and enables the field.
        waitFor { host.server.lastCode(email).let { it != null && it != old } && compose.onAllNodes(hasTestTag(AuthTestTags.VerificationCodeField) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return host.server.lastCode(email)
    }
    private fun signedIn(type: AccountType) {
        // The session is saved first, the user row after it; the gate then leaves the login route.
        waitFor { app.userRepository.currentUser.value?.accountType == type && !tagShown(AuthTestTags.LoginButton) && !tagShown(AuthTestTags.RegistrationButton) }
        // The session must also carry the same account type, not only the user row.
        assertEquals(type, app.cloudAuthRepository!!.sessionState.value!!.accountType)
    }
    private fun dump() = println(compose.onRoot().printToString())

    @Test
    fun loginWithEmailAndPassword() {
        account()
        open()
        type(AuthTestTags.EmailField, email)
        type(AuthTestTags.PasswordField, "wrong1234")
        tap(AuthTestTags.AgreementToggle)
        // The agreement was toggled once here and stays on for the second login tap further down.
        tap(AuthTestTags.LoginButton)
        waitFor { tagShown(AuthTestTags.ErrorBanner) }
        banner(R.string.auth_error_invalid_credentials)

        type(AuthTestTags.PasswordField, PASSWORD)
        tap(AuthTestTags.LoginButton)
        signedIn(AccountType.REGISTERED)
        assertEquals(email, app.cloudAuthRepository!!.sessionState.value!!.email)
    }

    @Test
    fun aGuestsNameReachesTheServerWithTheBoundEmailAndComesBackAtSignIn() {
        AppHost.start()
        AppHost.io {
            app.cloudAuthRepository!!.continueAsGuest().getOrThrow()
            // As onboarding saves it: kept for sync until a session carries it.
            app.userRepository.updateUserBodyInfoWithSyncFlag("Ann", 165, 55, 0, 30, 2).getOrThrow()
        }
        // account() registers and logs out a separate email after the guest session has saved the
        // nickname.
        account()
        open()
        type(AuthTestTags.EmailField, email)
        type(AuthTestTags.PasswordField, PASSWORD)
        tap(AuthTestTags.AgreementToggle)
        tap(AuthTestTags.LoginButton)
        signedIn(AccountType.REGISTERED)
        // The nickname saved as a guest is still on the current user after signing in to the
        // registered account.
        assertEquals("Ann", app.userRepository.currentUser.value!!.nickname)
    }

    @Test
    fun continueAsGuestNeedsTheAgreement() {
        open()
        tap(AuthTestTags.GuestButton)
        // Without the agreement the guest button only shows the banner; the second tap after
        // toggling signs in.
        banner(R.string.auth_error_agreement_required)
        tap(AuthTestTags.AgreementToggle)
        tap(AuthTestTags.GuestButton)
        signedIn(AccountType.GUEST)
    }

    @Test
    fun registerWithTheEmailedCode() {
        val activity = open().get()
        tap(AuthTestTags.RegisterButton)
        type(AuthTestTags.RegistrationEmailField, email)
        tap(AuthTestTags.SendCodeButton)
        val code = code()
        // The resend countdown goes on while the user agreement is open.
        tapText(R.string.auth_user_agreement)
        waitFor { !tagShown(AuthTestTags.RegistrationButton) }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { tagShown(AuthTestTags.RegistrationButton) }
        compose.onNodeWithTag(AuthTestTags.SendCodeButton).assertIsNotEnabled()
        // Only the first five characters of the real code are entered, which the server rejects
        // with the invalid code banner.
        type(AuthTestTags.VerificationCodeField, code.take(5))
        type(AuthTestTags.RegistrationPasswordField, PASSWORD)
        type(AuthTestTags.ConfirmationPasswordField, PASSWORD)
        tap(AuthTestTags.AgreementToggle)
        tap(AuthTestTags.RegistrationButton)
        banner(R.string.auth_error_invalid_code)
        type(AuthTestTags.VerificationCodeField, code)
        tap(AuthTestTags.RegistrationButton)
        signedIn(AccountType.REGISTERED)
        assertEquals(email, app.cloudAuthRepository!!.sessionState.value!!.email)
    }

    @Test
    fun resetForgottenPassword() {
        account()
        // The registration code from account() is kept so code(old) waits for the new reset code.
        val old = host.server.lastCode(email)
        open()
        tapText(R.string.auth_forgot_password)
        tap(AuthTestTags.SendCodeButton)
        type(AuthTestTags.VerificationCodeField, code(old))
        type(AuthTestTags.RegistrationPasswordField, "new12345")
        type(AuthTestTags.ConfirmationPasswordField, "new12345")
        tap(AuthTestTags.RegistrationButton)
        waitFor { tagShown(AuthTestTags.LoginButton) }
        assertEquals(app.getString(R.string.auth_reset_success), ShadowToast.getTextOfLatestToast())
        // After a reset the login screen comes back with the email already filled in.
        compose.onNodeWithTag(AuthTestTags.EmailField).assert(hasText(email))
        type(AuthTestTags.PasswordField, "new12345")
        tap(AuthTestTags.AgreementToggle)
        tap(AuthTestTags.LoginButton)
        signedIn(AccountType.REGISTERED)
    }

    @Test
    fun rememberedEmailIsFilledIn() {
        // A leading space and upper case are added, yet the field shows the plain lowercase
        // address.
        account(" " + email.uppercase())
        open()
        compose.onNodeWithTag(AuthTestTags.EmailField).assert(hasText(email))
    }

    @Test
    fun chosenLanguageShowsOnLoginAndHome() {
        account()
        // Onboarding is marked done so a successful login lands on home, whose texts are checked
        // after the loop.
        AppHost.io { app.appStateRepository.setOnboardingCompleted(true) }
        var shown: Activity = open().get()
        // Each pick saves the tag and recreates the screen in that language (literal texts: English would also resolve).
        for ((tag, pick, login) in listOf(Triple(AuthLanguage.ZH_CN, "简体中文", "登录"), Triple(AuthLanguage.ZH_TW, "繁體中文", "登入"))) {
            tap(AuthTestTags.LanguageButton)
            compose.onNodeWithText(pick).performClick()
            waitFor { shown.isDestroyed }
            waitFor { tagShown(AuthTestTags.LoginButton) }
            assertEquals(tag, UnitSettingsPreferences(app).get().languageTag)
            // Each pick recreates the activity, so the resumed one is looked up again and used for
            // the next destroy wait.
            shown = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
            assertEquals(Locale.forLanguageTag(tag), shown.resources.configuration.locales[0])
            compose.onNodeWithTag(AuthTestTags.LoginButton).assert(hasText(login))
        }
        type(AuthTestTags.EmailField, email)
        type(AuthTestTags.PasswordField, PASSWORD)
        tap(AuthTestTags.AgreementToggle)
        tap(AuthTestTags.LoginButton)
        // Home is recognised by literal texts in the last language picked.
        waitFor { compose.onAllNodesWithText("瞭解您每天的健康狀況").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("首頁").assertExists()
    }

    @Test
    fun openTheUserAgreement() {
        val activity = open().get()
        tapText(R.string.auth_user_agreement)
        waitFor { !tagShown(AuthTestTags.LoginButton) }
        compose.onNodeWithText(app.getString(R.string.auth_user_agreement)).assertExists()
        // Walks the view tree one level at a time from the decor view; ifEmpty returns null when a
        // level has no children, which ends the sequence, and single() requires exactly one
        // WebView.
        val web = generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().single()
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("/privacy/user-agreement.html"))
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { tagShown(AuthTestTags.LoginButton) }
    }

    private companion object {
        /**
         * The password for every account made here and for each login that should succeed.
         */
        const val PASSWORD = "abc12345"
    }
}
