/*
 * Fetches the device id of the user's auto-connect target, giving null when there is none or any
 * non-cancellation exception occurs.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.RingApp
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun HeartRateDetailScreenDeviceId(app: RingApp, uid: Long): String? {
    return try {
        app.deviceRepository.getAutoConnectTarget(uid)?.deviceId
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed as a lookup failure.
        throw e
    } catch (e: Exception) {
        null
    }
}
