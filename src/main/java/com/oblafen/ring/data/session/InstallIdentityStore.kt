/*
 * Keeps the install's client user id as a random UUID in private SharedPreferences. It is created
 * lazily on first read and replaced on reset.
 */
package com.oblafen.ring.data.session

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class InstallIdentityStore(context: Context) : InstallIdentityProvider {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

    /**
     * 安装级设备身份，首次生成后持久化并保持不变。
     */
    override fun getClientUserId(): String =
        prefs.getString(KEY_CLIENT_USER_ID, null) ?: UUID.randomUUID().toString().also { generated ->
            prefs.edit().putString(KEY_CLIENT_USER_ID, generated).apply()
        }

    override fun resetClientUserId(): String {
        val generated = UUID.randomUUID().toString()
        // commit is synchronous, and check throws IllegalStateException on failure, so an unsaved
        // id is never returned.
        check(prefs.edit().putString(KEY_CLIENT_USER_ID, generated).commit()) { "游客身份保存失败" }
        return generated
    }

    /**
     * Reads without generating, so null means no id exists yet.
     */
    fun peekClientUserId(): String? = prefs.getString(KEY_CLIENT_USER_ID, null)

    companion object {
        private const val PREFS_NAME = "install_identity_prefs"
        private const val KEY_CLIENT_USER_ID = "client_user_id"
    }
}
