/*
 * Runs the local identity bootstrap the app uses after consent, built from the legacy preferences
 * source and the Room store. A legacy user written to the old preferences is moved into Room once,
 * with its fields and onboarding flag, and the old keys are cleared. With no legacy data a guest
 * is created, and its app state survives a second bootstrap.
 */
package com.oblafen.ring.data.user

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.resetDatabaseSingleton
import com.oblafen.ring.domain.user.AccountType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start-up bootstrap of the local identity (RuntimeAfterConsent), with and without legacy prefs. */
@RunWith(RobolectricTestRunner::class)
class LocalIdentityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Opened when the test instance is built; the reset after each test drops the singleton.
     */
    private val db = AppDatabase.getInstance(context)
    private val legacy = context.getSharedPreferences(LegacyUserPreferencesDataSource.PREFS_NAME, Context.MODE_PRIVATE)

    @After
    fun close() = resetDatabaseSingleton()

    private fun bootstrap() = runBlocking {
        // getOrThrow fails the test on a failed bootstrap result.
        LegacyUserMigrationCoordinator(LegacyUserPreferencesDataSource(context), RoomLocalIdentityBootstrapStore(db))
            .bootstrap().getOrThrow()
    }

    @Test
    fun legacyPrefsUserMovesToRoomOnce() {
        legacy.edit().putLong("user_id", 42L).putString("account_type", "REGISTERED").putString("server_user_id", "s-9")
            .putInt("height", 172).putBoolean("onboarding_completed", true).putLong("updated_at", 5L).commit()
        val first = bootstrap()
        assertEquals(42L, first.user.userId)
        assertEquals(AccountType.REGISTERED, first.user.accountType)
        assertEquals(172, first.user.height)
        assertTrue(first.appState.onboardingCompleted)
        // The migrated key is removed from the old preferences.
        assertFalse(legacy.contains("user_id"))
        // A second run reads the Room copy and returns an equal snapshot.
        assertEquals(first, bootstrap())
    }

    @Test
    fun freshInstallGetsAGuestAndItsAppStatePersists() = runBlocking {
        val snapshot = bootstrap()
        assertEquals(AccountType.GUEST, snapshot.user.accountType)
        assertFalse(snapshot.appState.onboardingCompleted)
        // Written through the repository, then read back by a new bootstrap.
        AppStateRepository(db.appStateDao(), snapshot.appState).setOnboardingCompleted(true)
        assertTrue(bootstrap().appState.onboardingCompleted)
    }
}
