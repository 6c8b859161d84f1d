/*
 * Returns a user's auto-connect device id, or null when there is none or the lookup fails.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.RingApp
import kotlin.coroutines.cancellation.CancellationException

suspend fun loadAutoConnectDeviceId(app: RingApp, uid: Long): String? {
    return try {
        app.deviceRepository.getAutoConnectTarget(uid)?.deviceId
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not turned into a null result.
        throw e
    } catch (_: Exception) {
        null
    }
}
