/*
 * Keeps a single guard snapshot in a StateFlow that records whether a sport session is active,
 * which session and device own it, and its phase. acquireForStart claims the guard in the starting
 * phase and activateStart promotes that same session to running. updatePhase tracks later phases,
 * and clear releases the guard. recoverFromDb rebuilds the snapshot from a stored session. The BLE
 * gates read the current snapshot: while the guard is active, only realtime sport operations pass,
 * and lease-bound commands must name the owning session in a phase that fits their action.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingOperationType
import com.oblafen.ring.data.ble.command.SportLeaseAction
import com.oblafen.ring.data.ble.command.SportLeaseBoundCommand
import com.oblafen.ring.data.local.entity.SportSessionEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 活动运动会话运行期守卫。
 *
 * 活动运动期间只允许实时运动类 BLE 操作。
 */
class ActiveSportGuard {

    private val _state = MutableStateFlow(ActiveSportGuardState(active = false))
    val state: StateFlow<ActiveSportGuardState> = _state.asStateFlow()

    fun isActive(): Boolean = _state.value.active

    @Synchronized
    fun acquireForStart(
        sessionId: String,
        deviceId: String,
        sdkSportType: Int,
        startedAt: Long,
    ): Boolean {
        val current = _state.value
        // A different active session blocks the claim, but the same session id may claim again,
        // and that resets its phase to starting. For example, if session "a" is running,
        // acquireForStart("a", ...) returns true and the phase becomes starting again.
        if (current.active && current.sessionId != sessionId) {
            return false
        }
        _state.value = ActiveSportGuardState(
            active = true,
            sessionId = sessionId,
            deviceId = deviceId,
            sdkSportType = sdkSportType,
            startedAt = startedAt,
            phase = ActiveSportGuardState.PHASE_STARTING,
        )
        return true
    }

    @Synchronized
    fun activateStart(sessionId: String): Boolean {
        val current = _state.value
        // Only the owning session can be promoted, and only from starting. A second activateStart
        // after it is already running returns false.
        if (!current.active || current.sessionId != sessionId || current.phase != ActiveSportGuardState.PHASE_STARTING) {
            return false
        }
        _state.value = current.copy(phase = ActiveSportGuardState.PHASE_RUNNING)
        return true
    }

    /** 从数据库活动会话恢复运行期守卫。 */
    fun recoverFromDb(session: SportSessionEntity) {
        // Replaces whatever snapshot is present, whether or not a guard is already active. The
        // phase checks stopping before pause, so a stored session with controlState "stopping" and
        // pauseConfirmed=true recovers as stopping.
        _state.value = ActiveSportGuardState(
            active = true,
            sessionId = session.localId,
            deviceId = session.deviceId,
            sdkSportType = session.sdkSportType,
            startedAt = session.startTime,
            phase = when {
                session.controlState == "stopping" -> ActiveSportGuardState.PHASE_STOPPING
                session.pauseConfirmed -> ActiveSportGuardState.PHASE_PAUSED
                else -> ActiveSportGuardState.PHASE_RUNNING
            },
        )
        AppLogger.i(
            "ActiveSportGuard",
            "active sport guard recovered: session=${session.localId}, device=${AppLogger.maskMac(session.deviceId)}, start=${session.startTime}",
        )
    }

    @Synchronized
    fun updatePhase(phase: String) {
        val current = _state.value
        // Does nothing when the guard is inactive or the phase is unchanged. A cleared guard
        // therefore cannot be revived by a phase update, and repeated identical phases log
        // nothing.
        if (!current.active || current.phase == phase) return
        _state.value = current.copy(phase = phase)
        AppLogger.i("ActiveSportGuard", "active sport guard phase: session=${current.sessionId}, phase=$phase")
    }

    @Synchronized
    fun clear(reason: String) {
        val current = _state.value
        if (current.active) {
            AppLogger.i("ActiveSportGuard", "active sport guard cleared: session=${current.sessionId}, reason=$reason")
        }
        // Always resets to the inactive default with null ids and phase none. The log line is
        // written only when a session was active.
        _state.value = ActiveSportGuardState(active = false)
    }

    /** 活动期间是否允许运行某类 BLE 操作。 */
    fun canRunBleOperation(operationType: RingOperationType): Boolean {
        // With no active sport every operation type passes. While a sport is active, only
        // REALTIME_SPORT does.
        if (!isActive()) return true
        return operationType == RingOperationType.REALTIME_SPORT
    }

    /** 是否允许执行携带运动会话绑定的持久化命令。 */
    fun canRunSportLeaseCommand(command: SportLeaseBoundCommand): Boolean {
        val current = _state.value
        // An inactive guard or a different session id rejects every action. For the matching
        // session, START needs starting, PAUSE and RESUME need running or paused, and STOP passes
        // in any phase, including starting and stopping.
        if (!current.active || current.sessionId != command.sportLeaseSessionId) return false
        return when (command.sportLeaseAction) {
            SportLeaseAction.START -> current.phase == ActiveSportGuardState.PHASE_STARTING
            SportLeaseAction.PAUSE,
            SportLeaseAction.RESUME -> current.phase == ActiveSportGuardState.PHASE_RUNNING ||
                current.phase == ActiveSportGuardState.PHASE_PAUSED
            SportLeaseAction.STOP -> true
        }
    }
}
