/*
 * Returns the sport repository's flow for one session id, and throws NullPointerException if the
 * repository is still null.
 */
package com.oblafen.ring

import com.oblafen.ring.domain.sport.SportSession
import kotlinx.coroutines.flow.Flow

internal class SportSessionFlowProvider(
    private val app: RingApp,
) : (String) -> Flow<SportSession?> {
    override fun invoke(sessionId: String): Flow<SportSession?> =
        app._sportRepository!!.observeSession(sessionId)
}
