/*
 * Serialises opening and closing of the ring's realtime sport report channel. reconcile compares
 * the desired state with the request or release already confirmed in the current connection
 * generation. It calls requestRealtimeReport or releaseRealtimeReport only when that generation
 * still needs the command. A new generation number clears both confirmations, so after a reconnect
 * the command is sent again. The mutex stops concurrent reconcile calls from interleaving reads
 * and writes of these fields.
 */
package com.oblafen.ring.data.ble.sport

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SportRealtimeChannelCoordinator(
    private val requestRealtimeReport: suspend () -> RingResult<Boolean>,
    private val releaseRealtimeReport: suspend () -> RingResult<Boolean>,
    private val log: (String) -> Unit = { message -> AppLogger.i(TAG, message) },
) {
    private val mutex = Mutex()
    // Generation seen by the last reconcile call; null before the first call.
    private var observedConnectionGeneration: Long? = null
    // Generation in which a request last returned Success(true); compared with the current
    // generation to skip a repeat request.
    private var requestedGeneration: Long? = null
    // Generation in which a release last returned Success(true); compared with the current
    // generation to skip a repeat release.
    private var releasedGeneration: Long? = null

    suspend fun reconcile(
        connected: Boolean,
        connectionGeneration: Long,
        desiredState: SportRealtimeDesiredState,
        reason: String?,
    ): RingResult<Boolean> = mutex.withLock {
        // A different generation means any earlier request or release belonged to an old
        // connection, so neither may suppress a command now.
        if (observedConnectionGeneration != connectionGeneration) {
            observedConnectionGeneration = connectionGeneration
            requestedGeneration = null
            releasedGeneration = null
            log("sport realtime channel connection generation=$connectionGeneration")
        }

        // A channel still requested in this generation must be released before going idle.
        var effectiveDesiredState = desiredState
        if (
            effectiveDesiredState == SportRealtimeDesiredState.IDLE &&
            requestedGeneration == connectionGeneration
        ) {
            effectiveDesiredState = SportRealtimeDesiredState.OFF_REQUIRED
        }

        // IDLE with nothing requested in this generation succeeds without contacting the ring,
        // even while disconnected.
        if (effectiveDesiredState == SportRealtimeDesiredState.IDLE) {
            return@withLock RingResult.Success(true)
        }
        // State is left untouched here, so the next reconcile while connected retries the same
        // command.
        if (!connected) return@withLock RingResult.Disconnected

        if (effectiveDesiredState == SportRealtimeDesiredState.OFF_REQUIRED) {
            if (releasedGeneration == connectionGeneration) {
                return@withLock RingResult.Success(true)
            }
            log("sport realtime channel release: generation=$connectionGeneration, reason=$reason")
            return@withLock when (val result = releaseRealtimeReport()) {
                is RingResult.Success -> if (result.data) {
                    // Clearing this stops a later IDLE from being turned into another release.
                    requestedGeneration = null
                    releasedGeneration = connectionGeneration
                    RingResult.Success(true)
                } else {
                    // A false reply changes no marker, so the next reconcile retries the release.
                    RingResult.Failed.error("运动实时通道关闭返回 false", retryable = true)
                }
                else -> result
            }
        }

        if (requestedGeneration == connectionGeneration) {
            return@withLock RingResult.Success(true)
        }
        log("sport realtime channel request: generation=$connectionGeneration, reason=$reason")
        when (val result = requestRealtimeReport()) {
            is RingResult.Success -> if (result.data) {
                requestedGeneration = connectionGeneration
                // Clearing this lets a later OFF_REQUIRED in the same generation send a fresh
                // release.
                releasedGeneration = null
                RingResult.Success(true)
            } else {
                RingResult.Failed.error("运动实时通道请求返回 false", retryable = true)
            }
            else -> result
        }
    }

    companion object {
        private const val TAG = "SportRealtimeChannel"
    }
}
