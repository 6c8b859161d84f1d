package com.oblafen.ring.ui.profile.account

import com.oblafen.ring.domain.auth.EmailAuthResult

/**
 * Coordinates account-security commands that the presentation layer may invoke.
 */
interface AccountSecurityService {
    /** Sends an email verification code for the given mode. */
    suspend fun sendCode(
        email: String,
        locale: String,
        mode: EmailSettingsMode
    ): EmailAuthResult<Int>

    /** Binds an email to the current account. */
    suspend fun bindEmail(
        email: String,
        code: String,
        password: String
    ): EmailAuthResult<Unit>

    /** Changes the current account's email, confirmed with the current password. */
    suspend fun changeEmail(
        email: String,
        code: String,
        currentPassword: String
    ): EmailAuthResult<Unit>

    /** Replaces the current account password. */
    suspend fun changePassword(
        currentPassword: String,
        newPassword: String
    ): EmailAuthResult<Unit>
}
