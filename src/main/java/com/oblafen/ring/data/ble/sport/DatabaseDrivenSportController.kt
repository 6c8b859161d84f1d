package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.domain.sport.SportControlState
import com.oblafen.ring.domain.sport.SportRuntimeState
import com.oblafen.ring.domain.sport.SportSession

/**
 * 纯推导：由数据库活动会话 + 当前连接状态算出 [SportRuntimeState]。
 */
fun sportRuntimeStateFor(session: SportSession?, connected: Boolean): SportRuntimeState {
    if (session == null || !session.isActive) return SportRuntimeState.IDLE
    val control = session.controlState
    // Stopping wins even while disconnected. Every other active state reports reconnecting when
    // the link is down.
    if (control == SportControlState.STOPPING) return SportRuntimeState.STOPPING
    if (!connected) return SportRuntimeState.RECONNECTING
    if (control == SportControlState.INITIAL) return SportRuntimeState.STARTING
    // Desired and confirmed differ while a change is in flight. For example, desired true and
    // confirmed false gives PAUSING.
    if (session.pauseDesired != session.pauseConfirmed) {
        return if (session.pauseDesired) SportRuntimeState.PAUSING else SportRuntimeState.RESUMING
    }
    return if (session.pauseConfirmed) SportRuntimeState.PAUSED else SportRuntimeState.RUNNING
}
