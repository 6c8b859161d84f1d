package com.oblafen.ring.ui.health

import com.oblafen.ring.RingApp

/**
 * Any failure reading the auto-connect target returns null, the same result as having no target.
 */
private suspend fun loadAutoConnectDeviceId(app: RingApp, uid: Long): String? = try {
    app.deviceRepository.getAutoConnectTarget(uid)?.deviceId
} catch (e: Exception) {
    null
}
