/*
 * Wipes an account's on-device data in a way that can resume after a crash. A persisted pending
 * flag is set first, and recoverIfNeeded repeats the whole wipe on a later start until complete()
 * clears that flag. Each write uses commit() wrapped in check, so a failed write throws instead of
 * being treated as done.
 */
package com.oblafen.ring.data.session

import android.content.Context
import android.content.SharedPreferences
import com.oblafen.ring.data.local.AppDatabase
import java.io.File

class AccountDeletionRecovery(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val pending: Boolean
        get() = prefs.getBoolean(KEY_PENDING, false)

    fun markPending() {
        check(prefs.edit().putBoolean(KEY_PENDING, true).commit())
    }

    fun complete() {
        check(prefs.edit().clear().commit())
    }

    fun clearLocalData() {
        AppDatabase.getInstance(context).clearAllTables()
        PREFERENCE_NAMES.forEach { name ->
            check(context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit())
        }
        FILE_NAMES.forEach { name ->
            val target = File(context.filesDir, name)
            if (target.exists()) {
                check(target.deleteRecursively())
            }
        }
    }

    /**
     * Order matters here: the flag is cleared only after the session, the identity and the local
     * data are wiped. A throw at any step leaves pending true, so the next call starts over.
     */
    fun recoverIfNeeded() {
        if (!pending) return
        val clearedSecureSession = SecureSessionStore(context).clearSessionForLogout()
        check(clearedSecureSession)
        InstallIdentityStore(context).resetClientUserId()
        clearLocalData()
        complete()
    }

    private companion object {
        const val PREFS_NAME = "account_deletion_recovery"
        const val KEY_PENDING = "pending"
        val PREFERENCE_NAMES = listOf(
            "user_info_prefs",
            "health_settings_prefs",
            "bp_calibration_prefs",
            "bs_calibration_prefs",
            "spot_metric_calibration",
            "remembered_auth_email"
        )
        val FILE_NAMES = listOf("avatars", "ecg_records")
    }
}
