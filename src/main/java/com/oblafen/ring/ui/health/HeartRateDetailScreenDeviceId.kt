package com.oblafen.ring.ui.health

import com.oblafen.ring.RingApp

internal suspend fun HeartRateDetailScreenDeviceId(app: RingApp, uid: Long): String? {
    return try {
        app.deviceRepository.getAutoConnectTarget(uid)?.deviceId
    } catch (e: Exception) {
        // Any lookup failure is treated the same as having no auto-connect target.
        null
    }
}
