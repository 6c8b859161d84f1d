/*
 * Declares session-level sport control: start returns the new session, pause and resume return
 * only success or failure, and stop returns the session again.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.domain.sport.AppSportType
import com.oblafen.ring.domain.sport.SportSession

interface SportControlAdapter {
    suspend fun startSport(type: AppSportType): RingResult<SportSession>
    suspend fun pauseSport(sessionId: String): RingResult<Unit>
    suspend fun resumeSport(sessionId: String): RingResult<Unit>
    suspend fun stopSport(sessionId: String): RingResult<SportSession>
}
