/*
 * Suspending email-and-password auth operations, each returning an EmailAuthResult. Login, guest
 * entry, registration and reset carry Unit, the two code-sending calls carry an Int, and register
 * and resetPassword take a code as input.
 */
package com.oblafen.ring.ui.login

import com.oblafen.ring.domain.auth.EmailAuthResult

interface AuthUiService {
    suspend fun login(
        email: String,
        password: String,
    ): EmailAuthResult<Unit>

    suspend fun continueAsGuest(): EmailAuthResult<Unit>

    suspend fun sendVerificationCode(
        email: String,
        locale: String,
    ): EmailAuthResult<Int>

    suspend fun register(
        email: String,
        code: String,
        password: String,
    ): EmailAuthResult<Unit>

    suspend fun sendPasswordResetCode(
        email: String,
        locale: String,
    ): EmailAuthResult<Int>

    suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String,
    ): EmailAuthResult<Unit>
}
