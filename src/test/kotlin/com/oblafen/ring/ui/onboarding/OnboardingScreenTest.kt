/*
 * Drives the first-run wizard end to end on Robolectric. Each test accepts privacy consent, starts
 * the app host and signs in as a guest, then builds MainActivity and waits for the locale step.
 * The helpers follow one pattern: waitFor polls a condition for up to 10 s and idles compose
 * before each check. shown and tapText resolve string resources through the application, so
 * lookups follow the active locale. The main test walks timezone, Bluetooth permission, user info,
 * units and the skippable last step, checking stored state after each; the other test checks Back
 * on the first step.
 */
package com.oblafen.ring.ui.onboarding

import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.oblafen.ring.MainActivity
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.user.PrivacyConsentStore
import com.oblafen.ring.data.user.UnitSettingsPreferences
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.ui.login.AuthTestTags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The first-run wizard, through MainActivity as the start gate opens it for a fresh guest. */
@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    @get:Rule val host = HostRule(pacedFrames = false)
    /**
     * Empty because Robolectric builds the activity rather than the rule, and the rule then finds
     * its compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each access reads the application Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RingApp

    /**
     * Order matters: consent and the guest session must exist before the activity is built, so the
     * start gate routes straight to the wizard. The method returns only once the locale step's
     * title is on screen.
     */
    private fun open(): MainActivity {
        PrivacyConsentStore(app).accept()
        AppHost.start()
        AppHost.io { app.cloudAuthRepository!!.continueAsGuest().getOrThrow() }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { shown(R.string.locale_settings_title) }
    }

    /**
     * Any failure, including the 10 s timeout, prints the semantics tree before rethrowing, so the
     * log shows what was on screen.
     */
    private fun waitFor(check: () -> Boolean) = try { compose.waitUntil(10_000) { compose.waitForIdle(); check() } } catch (e: Throwable) { dump(); throw e }
    private fun shown(res: Int) = waitFor { compose.onAllNodesWithText(app.getString(res)).fetchSemanticsNodes().isNotEmpty() }
    private fun tapText(res: Int) = compose.onNodeWithText(app.getString(res)).performClick()
    private fun dump() = println(compose.onRoot().printToString())

    @Test
    fun wizardThroughEveryStep() {
        val activity = open()
        // The wheel's first visible row k centres option k: 1 is Beijing. The pick is saved at once.
        tapText(R.string.locale_settings_timezone)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        tapText(R.string.common_confirm)
        // Polls the stored preference rather than the UI, because the pick is written as soon as
        // it is confirmed.
        waitFor { UnitSettingsPreferences(app).get().timezoneId == "Asia/Shanghai" }
        tapText(R.string.common_next)
        shown(R.string.onboarding_bluetooth_permission_title)

        // The system permission prompt answers "allow"; the adapter is on, so the step goes on.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        tapText(R.string.onboarding_bluetooth_authorize)
        // Robolectric records the permission request but never answers it. The test grants the
        // same permissions in the shadow, then delivers an all-granted result with the recorded
        // request code, as the system dialog would.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shown(R.string.onboarding_user_info_title)

        // The padded name checks trimming: the saved nickname is expected to be plain Ana.
        compose.onNode(hasSetTextAction()).performTextReplacement(" Ana ")
        tapText(R.string.common_next)
        waitFor { app.appStateRepository.isUserInfoSetupCompleted }
        val user = app.userRepository.currentUser.value!!
        // Height 170 and weight 60 are what the step saves when only the name is typed.
        assertEquals(listOf("Ana", 170, 60), listOf(user.nickname, user.height, user.weight))

        shown(R.string.unit_settings_title)
        tapText(R.string.common_next)
        shown(R.string.common_skip)
        // The unit step marks its own setup completed once Next leaves it, before the final step
        // is done.
        assertTrue(UnitSettingsPreferences(app).isSetupCompleted)

        tapText(R.string.common_skip)
        // Both conditions are required: the completed flag alone could already be set while the
        // skip step is still drawn.
        waitFor { app.appStateRepository.isOnboardingCompleted && compose.onAllNodesWithText(app.getString(R.string.common_skip)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun backOnTheFirstStepOpensTheLogin() {
        val activity = open()
        // Back on the locale step leaves the wizard; the login screen is found by its test tag
        // rather than by text.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { compose.onAllNodesWithTag(AuthTestTags.LoginButton).fetchSemanticsNodes().isNotEmpty() }
    }
}
