/*
 * Defines sport control at session level using app sport types. startSport and stopSport return a
 * SportSession, while pauseSport and resumeSport take a session ID and return Unit. State flows
 * expose the active session, a recovery prompt, command feedback, runtime state and sport type,
 * and realtimeSamples and sessionEvents are plain Flows.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.model.SportRealtimeData
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportRuntimeState
import com.oblafen.ring.domain.sport.SportSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface RingSportController {
    val activeSession: StateFlow<SportSession?>
    val recoveryPrompt: StateFlow<SportRecoveryPrompt?>
    val controlFeedback: StateFlow<SportControlFeedback>
    val runtimeState: StateFlow<SportRuntimeState>
    val activeSportType: StateFlow<AppSportType?>
    val realtimeSamples: Flow<SportRealtimeData>
    val sessionEvents: Flow<SportSession>

    suspend fun startSport(type: AppSportType): RingResult<SportSession>

    suspend fun pauseSport(sessionId: String): RingResult<Unit>

    suspend fun resumeSport(sessionId: String): RingResult<Unit>

    suspend fun stopSport(sessionId: String): RingResult<SportSession>

    /**
     * Not a suspend function, and it answers with a plain Boolean instead of a RingResult.
     */
    fun acknowledgeRecovery(sessionId: String): Boolean
}
