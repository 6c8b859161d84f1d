package com.oblafen.ring.ui.health

import com.oblafen.ring.RingApp

suspend fun loadAutoConnectDeviceId(app: RingApp, uid: Long): String? {
    return try {
        // Any repository failure yields null, the same result as having no auto-connect target.
        app.deviceRepository.getAutoConnectTarget(uid)?.deviceId
    } catch (_: Exception) {
        null
    }
}

private suspend fun loadAutoConnectDeviceId(app: RingApp, uid: Long): String? {
    // Any repository exception is swallowed, so null means either no target or a failed lookup.
    return try {
        val target = app.deviceRepository.getAutoConnectTarget(uid)
        target?.deviceId
    } catch (e: Exception) {
        null
    }
}
