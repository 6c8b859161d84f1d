/*
 * Changes the signed-in account's email on the server, sending the normalized address with the
 * verification code and current password. On code "0" the stored cloud session, when one exists,
 * gets the new email and the address is saved to rememberedEmailStore. Other codes map through
 * mapError, cancellation is rethrown and other exceptions become ServiceUnavailable.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.remote.dto.EmailChangeReq
import com.oblafen.ring.domain.auth.AuthError
import com.oblafen.ring.domain.auth.EmailAuthResult

import java.util.concurrent.CancellationException

internal suspend fun EmailAuthRepository.emailChangeAttempt(
    email: String,
    code: String,
    currentPassword: String,
): EmailAuthResult<Unit> {
    return try {
        val response = authApi.changeEmail(
            EmailChangeReq(
                email = normalizeEmail(email),
                code = code,
                currentPassword = currentPassword,
            )
        )
        if (response.code == "0") {
            val session = secureSessionStore.getSession()
            if (session != null) {
                val updated = session.copy(email = normalizeEmail(email))
                // A false result only logs a warning; the server already answered "0", so the
                // attempt still reports success.
                if (!secureSessionStore.saveSessionIfCurrent(session, updated)) {
                    AppLogger.w("EmailAuthRepository", "changed email could not be saved to cloud session")
                }
            }
            rememberedEmailStore.save(normalizeEmail(email))
            EmailAuthResult.Success(Unit)
        } else {
            EmailAuthResult.Failure(mapError(response.code))
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        EmailAuthResult.Failure(AuthError.ServiceUnavailable)
    }
}
