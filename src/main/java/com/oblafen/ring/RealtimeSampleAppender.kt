/*
 * Extension that forwards one realtime sport sample for a session to the sport repository, which
 * must already be set.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.model.SportRealtimeData

internal suspend fun RingApp.appendRealtimeSample(sessionId: String, data: SportRealtimeData) {
    _sportRepository!!.appendRealtimeSample(sessionId, data)
}
