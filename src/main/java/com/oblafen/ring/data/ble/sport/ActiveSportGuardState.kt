/*
 * Immutable snapshot published by ActiveSportGuard. The phase holds one of the string constants
 * below, and the inactive default carries null ids with phase none.
 */
package com.oblafen.ring.data.ble.sport

/**
 * 活动运动守卫状态的运行期快照。
 */
data class ActiveSportGuardState(
    val active: Boolean,
    val sessionId: String? = null,
    val deviceId: String? = null,
    val sdkSportType: Int? = null,
    val startedAt: Long? = null,
    val phase: String = PHASE_NONE,
) {
    companion object {
        const val PHASE_NONE = "none"
        const val PHASE_STARTING = "starting"
        const val PHASE_RUNNING = "running"
        const val PHASE_PAUSED = "paused"
        const val PHASE_STOPPING = "stopping"
    }
}
