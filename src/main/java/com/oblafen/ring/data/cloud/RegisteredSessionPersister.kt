/*
 * Returns a callback that saves the session with the mirrored account's userId and throws
 * IllegalStateException unless the save succeeds and reads back equal.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.data.session.CloudSession
import com.oblafen.ring.domain.user.UserAccount

internal fun EmailAuthRepository.registeredSessionPersister(
    session: CloudSession,
): (UserAccount) -> Unit = { mirrored ->
    val persisted = session.copy(localUserId = mirrored.userId)
    check(
        secureSessionStore.saveSession(persisted) &&
            secureSessionStore.getSession() == persisted
    ) { "Login session save or readback failed" }
}
