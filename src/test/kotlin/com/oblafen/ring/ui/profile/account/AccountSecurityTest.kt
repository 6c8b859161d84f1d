/*
 * Walks the account and security pages: a guest binds an email and then changes email and
 * password, and a registered user deletes the account. Fields are found by their label together
 * with the set-text action. Codes come from the local server's last code for the address, so
 * nothing is mailed. sendCode waits for the countdown to start and tick before reading the code.
 */
package com.oblafen.ring.ui.profile.account

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.oblafen.ring.data.cloud.AccountDeletionResult
import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.testing.AppHost
import com.oblafen.ring.testing.HostRule
import com.oblafen.ring.ui.profile.ProfileRig
import com.oblafen.ring.ui.profile.ProfileRig.Companion.PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountSecurityTest {
    @get:Rule val host = HostRule(pacedFrames = false)
    @get:Rule val compose = createEmptyComposeRule()
    private val rig = ProfileRig(compose, host)

    /**
     * performTextInput adds to whatever the field already holds; each field is typed into once
     * here.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** Sends a code to [email]: the button counts down from 60 s on the clock; the code arrives out of band. */
    private fun sendCode(email: String) {
        type("Email", email)
        rig.click("Send code")
        // Waiting for 58s after 60s proves the timer runs on the clock that the rig's waits
        // advance.
        rig.until("the countdown") { rig.shows("60s") }
        rig.until("the countdown to tick") { rig.shows("58s") }
        // Read after the send, so lastCode returns the code issued for this address.
        type("Verification code", host.server.lastCode(email))
    }

    @Test
    fun aGuestBindsAnEmailThenChangesEmailAndPassword() {
        rig.signIn()
        rig.openProfile()
        rig.click("Account and security")
        // A guest has no password yet: changing it asks to bind an email first.
        rig.click("Change password")
        rig.until("the bind-first prompt") { rig.shows("Bind an email first. The password you set there is your sign-in password.") }
        compose.onNode(hasText("Bind email") and hasAnyAncestor(isDialog())).performClick()
        sendCode("guest@example.com")
        type("New password", PASSWORD)
        type("Confirm password", PASSWORD)
        // The bind writes the session, then the user row: no frame in between, or MainActivity's gate sees the two
        // disagree for a moment and switches to the login root (noted in the README).
        compose.mainClock.autoAdvance = false
        // Clicked directly rather than through rig.click, which would advance the clock after the
        // click.
        compose.onNodeWithText("Confirm").performClick()
        // AppHost.waitFor polls state without advancing compose frames, so the bind finishes while
        // the clock is held.
        AppHost.waitFor("the bind") { rig.app.userRepository.currentUser.value!!.accountType == AccountType.REGISTERED }
        // The clock runs again only once the user row says registered.
        compose.mainClock.autoAdvance = true
        rig.toast("Email bound.")
        rig.until("the hub of a registered account") { rig.shows("Change email") }
        assertEquals(AccountType.REGISTERED, rig.app.userRepository.currentUser.value!!.accountType)

        rig.click("Change email")
        sendCode("moved@example.com")
        // The email change needs the password set during the bind.
        type("Current password", PASSWORD)
        rig.click("Confirm")
        rig.toast("Email changed.")

        rig.click("Change password")
        type("Current password", PASSWORD)
        // A second password, typed twice, replaces PASSWORD; the old one goes in as the current
        // password.
        type("New password", "xyz98765")
        type("Confirm password", "xyz98765")
        rig.click("Confirm")
        rig.toast("Password changed.")
    }

    @Test
    fun deletingTheAccountAsksFirstThenDeletesItOnTheServer() {
        rig.signIn(registered = true)
        rig.openProfile()
        rig.click("Account and security")
        rig.click("Delete account")
        rig.until("the confirmation") { rig.shows("Your account and all its data will be deleted. This cannot be undone.") }
        rig.click("Confirm")
        // accountDeletionResult stays null until the server call returns; after SUCCESS, the gate
        // falls back to the login screen.
        rig.until("the deletion") { rig.app.accountDeletionResult.value != null }
        assertEquals(AccountDeletionResult.SUCCESS, rig.app.accountDeletionResult.value)
        rig.until("the login screen") { rig.shows("Sign in") }
    }
}
