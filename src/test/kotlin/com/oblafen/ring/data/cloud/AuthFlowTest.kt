/*
 * Walks the account flows of the login and account-security screens through CloudRig's auth
 * repositories and its server. It covers guest entry, registration, binding an email to a guest,
 * login, password reset and change, email change, logout, and finishing an interrupted account
 * deletion. JUnit makes a new test instance for every test, so each test gets a fresh rig, which
 * is closed after it. Most tests check the returned result, the stored secure session and the auth
 * gate decision, which is to enter as guest, enter as registered, or show login. Verification
 * codes are read back from the server with lastCode.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.data.cloud.CloudRig.Companion.PASSWORD
import com.oblafen.ring.data.session.AccountDeletionRecovery
import com.oblafen.ring.data.session.InstallIdentityStore
import com.oblafen.ring.data.session.SecureSessionStore
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.AuthGateDecision
import com.oblafen.ring.domain.auth.EmailAuthResult
import com.oblafen.ring.domain.user.AccountType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs of the login and account-security screens, through the repositories they call. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private val rig = CloudRig()
    /**
     * The value each email-auth call in these tests returns when it succeeds.
     */
    private val ok = EmailAuthResult.Success(Unit)

    @After
    fun close() = rig.close()

    private fun session() = rig.deps.secureSessionStore.getSession()

    @Test
    fun continueAsGuestCreatesTheServerGuest() = runBlocking {
        // The guest session's server user id must match the current local user, so continueAsGuest
        // both creates the server guest and links it locally.
        val session = rig.cloudAuth.continueAsGuest().getOrThrow()
        assertEquals(AccountType.GUEST, session.accountType)
        assertEquals(session.serverUserId, rig.users.getCurrentUser()!!.serverUserId)
        assertEquals(AuthGateDecision.ENTER_GUEST, rig.cloudAuth.getAuthGateDecision())
    }

    @Test
    fun registerFromTheLoginScreen() = runBlocking {
        val email = rig.register()
        assertEquals(AccountType.REGISTERED, rig.users.getCurrentUser()!!.accountType)
        assertEquals(email, session()!!.email)
        assertEquals(AuthGateDecision.ENTER_REGISTERED, rig.cloudAuth.getAuthGateDecision())
    }

    @Test
    fun bindEmailKeepsTheGuestAccount() = runBlocking {
        val guestId = rig.cloudAuth.continueAsGuest().getOrThrow().serverUserId
        // Registering while signed in as a guest upgrades that account; the server user id stays
        // the same.
        rig.register()
        assertEquals(guestId, session()!!.serverUserId)
        assertEquals(AccountType.REGISTERED, rig.users.getCurrentUser()!!.accountType)
    }

    @Test
    fun loginAfterLogoutAndAWrongPassword() = runBlocking {
        val email = rig.register()
        rig.cloudAuth.logout().getOrThrow()
        // A wrong login password fails with InvalidCredentials carrying 4, while a wrong current
        // password in changePassword carries null.
        assertEquals(EmailAuthResult.Failure(AuthError.InvalidCredentials(4)), rig.emailAuth.login(email, "wrong1234"))
        assertEquals(ok, rig.emailAuth.login(email, PASSWORD))
        assertEquals(AuthGateDecision.ENTER_REGISTERED, rig.cloudAuth.getAuthGateDecision())
    }

    @Test
    fun resetForgottenPassword() = runBlocking {
        val email = rig.register()
        rig.cloudAuth.logout().getOrThrow()
        rig.emailAuth.sendPasswordResetCode(email, null)
        // The reset code is read from the server for the same address it was sent to.
        assertEquals(ok, rig.emailAuth.resetPassword(email, rig.server.lastCode(email), "new12345"))
        assertEquals(ok, rig.emailAuth.login(email, "new12345"))
    }

    @Test
    fun changeEmail() = runBlocking {
        rig.register()
        // nanoTime gives an address not used by any earlier registration.
        val newEmail = "changed-${System.nanoTime()}@example.com"
        rig.emailAuth.sendChangeEmailCode(newEmail)
        // The change needs both the code sent to the new address and the current password.
        assertEquals(ok, rig.emailAuth.changeEmail(newEmail, rig.server.lastCode(newEmail), PASSWORD))
        assertEquals(newEmail, session()!!.email)
    }

    @Test
    fun changePassword() = runBlocking {
        val email = rig.register()
        // The refused change leaves the old password in force, so the next call with PASSWORD
        // succeeds.
        assertEquals(EmailAuthResult.Failure(AuthError.InvalidCredentials(null)), rig.emailAuth.changePassword("bad12345", "new12345"))
        assertEquals(ok, rig.emailAuth.changePassword(PASSWORD, "new12345"))
        rig.cloudAuth.logout().getOrThrow()
        assertEquals(ok, rig.emailAuth.login(email, "new12345"))
    }

    @Test
    fun anInterruptedDeletionWipeIsFinishedAtTheNextStart() = runBlocking(Dispatchers.IO) {
        rig.cloudAuth.continueAsGuest().getOrThrow()
        val installId = rig.deps.installIdentityStore.getClientUserId()
        // A new AccountDeletionRecovery instance is used for each call, so the pending mark must
        // persist in storage reached through the context, not in the object.
        AccountDeletionRecovery(rig.context).markPending()
        AccountDeletionRecovery(rig.context).recoverIfNeeded()
        // After recovery, new store objects find no session, a new install id and no current
        // profile, and the pending mark is gone.
        assertNull(SecureSessionStore(rig.context).getSession())
        assertNotEquals(installId, InstallIdentityStore(rig.context).getClientUserId())
        assertNull(rig.db.userProfileDao().findCurrent())
        assertFalse(AccountDeletionRecovery(rig.context).pending)
    }

    @Test
    fun logoutClearsTheSessionAndShowsLogin() = runBlocking {
        rig.cloudAuth.continueAsGuest().getOrThrow()
        rig.cloudAuth.logout().getOrThrow()
        assertNull(session())
        // Logout also sets explicitlyLoggedOut, and the gate then shows login.
        assertTrue(rig.cloudAuth.explicitlyLoggedOut.value)
        assertEquals(AuthGateDecision.SHOW_LOGIN, rig.cloudAuth.getAuthGateDecision())
    }
}
