/*
 * Reads user account fields and setup flags kept in a private SharedPreferences file, and deletes
 * them after migration. read assembles a LegacyLocalData from whichever keys remain, with a null
 * user when the identity keys are missing or invalid. clearMigratedKeys drops the whole key set.
 * The coordinator reads only when no stored snapshot exists, but it clears on every bootstrap.
 */
package com.oblafen.ring.data.user

import android.content.Context
import android.content.SharedPreferences

import com.oblafen.ring.domain.user.AccountType
import com.oblafen.ring.domain.user.UserAccount

class LegacyUserPreferencesDataSource(context: Context) : LegacyUserDataSource {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(): LegacyLocalData? {
        val user = readUser()
        // Without a readable user, legacy data exists only if any of the migrated keys is still stored.
        if (user == null && MIGRATED_KEYS.all { !prefs.contains(it) }) return null
        // The app state borrows the user's updatedAt; when only flags survive, it falls back to 0.
        val updatedAt = user?.updatedAt ?: 0L
        return LegacyLocalData(
            user = user,
            appState = AppState(
                onboardingCompleted = prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false),
                userInfoSetupCompleted = prefs.getBoolean(KEY_USER_INFO_SETUP_COMPLETED, false),
                deviceBindingCompleted = prefs.getBoolean(KEY_DEVICE_BINDING_COMPLETED, false),
                updatedAt = updatedAt,
            ),
        )
    }

    /**
     * All MIGRATED_KEYS are removed in one editor. commit() writes synchronously and returns false
     * if the write failed, which the coordinator reports through its callback.
     */
    override fun clearMigratedKeys(): Boolean =
        prefs.edit().also { editor -> MIGRATED_KEYS.forEach(editor::remove) }.commit()

    /**
     * A user needs both a stored id other than -1 and a known AccountType name. Other missing
     * fields fall back to null, false or 0.
     */
    private fun readUser(): UserAccount? {
        val userId = prefs.getLong(KEY_USER_ID, -1L)
        if (userId == -1L) return null
        val accountTypeName = prefs.getString(KEY_ACCOUNT_TYPE, null) ?: return null
        // valueOf throws on a name that matches no constant; runCatching turns that into null, so
        // the user counts as absent.
        val accountType = runCatching { AccountType.valueOf(accountTypeName) }.getOrNull() ?: return null

        // getInt defaults to -1, and takeIf maps any negative value to null: a stored height of -1
        // gives null, while 0 stays 0.
        return UserAccount(
            userId = userId,
            accountType = accountType,
            serverUserId = prefs.getString(KEY_SERVER_USER_ID, null),
            nickname = prefs.getString(KEY_NICKNAME, null),
            phone = prefs.getString(KEY_PHONE, null),
            avatarUrl = prefs.getString(KEY_AVATAR_URL, null),
            height = prefs.getInt(KEY_HEIGHT, -1).takeIf { it >= 0 },
            weight = prefs.getInt(KEY_WEIGHT, -1).takeIf { it >= 0 },
            sex = prefs.getInt(KEY_SEX, -1).takeIf { it >= 0 },
            age = prefs.getInt(KEY_AGE, -1).takeIf { it >= 0 },
            skinColor = prefs.getInt(KEY_SKIN_COLOR, -1).takeIf { it >= 0 },
            pendingDeviceSync = prefs.getBoolean(KEY_PENDING_DEVICE_SYNC, false),
            createdAt = prefs.getLong(KEY_CREATED_AT, 0L),
            updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L),
        )
    }

    companion object {
        const val PREFS_NAME = "user_info_prefs"
        const val KEY_USER_ID = "user_id"
        const val KEY_ACCOUNT_TYPE = "account_type"
        const val KEY_SERVER_USER_ID = "server_user_id"
        const val KEY_EMAIL = "email"
        const val KEY_NICKNAME = "nickname"
        const val KEY_PHONE = "phone"
        const val KEY_AVATAR_URL = "avatar_url"
        const val KEY_TOKEN = "token"
        const val KEY_HEIGHT = "height"
        const val KEY_WEIGHT = "weight"
        const val KEY_SEX = "sex"
        const val KEY_AGE = "age"
        const val KEY_SKIN_COLOR = "skin_color"
        const val KEY_PENDING_DEVICE_SYNC = "pending_device_sync"
        const val KEY_CREATED_AT = "created_at"
        const val KEY_UPDATED_AT = "updated_at"
        const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
        const val KEY_USER_INFO_SETUP_COMPLETED = "user_info_setup_completed"
        const val KEY_DEVICE_BINDING_COMPLETED = "device_binding_completed"

        /**
         * Email and token are never read but are still removed on clear. read also uses this set
         * to decide whether any legacy data remains.
         */
        private val MIGRATED_KEYS = setOf(
            KEY_USER_ID,
            KEY_ACCOUNT_TYPE,
            KEY_SERVER_USER_ID,
            KEY_EMAIL,
            KEY_NICKNAME,
            KEY_PHONE,
            KEY_AVATAR_URL,
            KEY_TOKEN,
            KEY_HEIGHT,
            KEY_WEIGHT,
            KEY_SEX,
            KEY_AGE,
            KEY_SKIN_COLOR,
            KEY_PENDING_DEVICE_SYNC,
            KEY_CREATED_AT,
            KEY_UPDATED_AT,
            KEY_ONBOARDING_COMPLETED,
            KEY_USER_INFO_SETUP_COMPLETED,
            KEY_DEVICE_BINDING_COMPLETED,
        )
    }
}
