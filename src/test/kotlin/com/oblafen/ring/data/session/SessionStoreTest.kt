package com.oblafen.ring.data.session

import android.content.Context
import com.oblafen.ring.domain.user.AccountType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStandIn
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    /**
     * A complete registered session with tokens that haven't expired; only the client user id
     * varies.
     */
    private fun session(clientUserId: String) = CloudSession(
        serverUserId = "u-1", localUserId = 7L, clientUserId = clientUserId,
        accountType = AccountType.REGISTERED, email = "a@b.co",
        accessToken = "access-secret", accessTokenExpiresAt = System.currentTimeMillis() + 60_000,
        refreshToken = "refresh-secret", refreshTokenExpiresAt = System.currentTimeMillis() + 3_600_000,
    )

    @Test
    fun sessionIsStoredEncryptedAndRestoredByANewStore() {
        val saved = session(UUID.randomUUID().toString())
        assertTrue(SecureSessionStore(context).saveSession(saved))

        // Every stored preference value is joined, to check that neither token is kept readable.
        val raw = context.getSharedPreferences("cloud_session_prefs", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains("access-secret") || raw.contains("refresh-secret"))
        // A new store has to read the session back from preferences, not from memory.
        val restored = SecureSessionStore(context)
        assertEquals(saved, restored.getSession())
        assertEquals(saved, restored.sessionState.value)

        // Logout clears the payload and leaves the flag for the next start.
        assertTrue(restored.clearSessionForLogout())
        assertNull(SecureSessionStore(context).getSession())
        assertTrue(SecureSessionStore(context).explicitlyLoggedOut.value)
    }

    @Test
    fun incompleteOrUndecryptableSessionsAreRefused() {
        val store = SecureSessionStore(context)
        // A client user id that is not a UUID makes the save fail.
        assertFalse(store.saveSession(session("not-a-uuid")))
        assertTrue(store.saveSession(session(UUID.randomUUID().toString())))
        // A payload the key cannot open is dropped instead of being returned.
        context.getSharedPreferences("cloud_session_prefs", Context.MODE_PRIVATE).edit()
            .putString("session_payload_iv_v1", "AAAAAAAAAAAAAAAA").commit()
        assertNull(SecureSessionStore(context).getSession())
    }

    @Test
    fun installIdIsStableUntilReset() {
        val first = InstallIdentityStore(context).getClientUserId()
        // The property and the getter give the same id, and a new instance keeps it.
        assertEquals(first, InstallIdentityStore(context).clientUserId)
        val rotated = InstallIdentityStore(context).resetClientUserId()
        assertNotEquals(first, rotated)
        assertEquals(rotated, InstallIdentityStore(context).getClientUserId())
    }
}
