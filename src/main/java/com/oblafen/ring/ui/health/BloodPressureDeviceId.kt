/*
 * Any thrown Exception yields null, the same as having no auto-connect target.
 */
package com.oblafen.ring.ui.health

import com.oblafen.ring.RingApp

/** 取自动连接目标设备的 deviceId；无目标或出错时返回 null */
suspend fun RingApp.bloodPressureDeviceId(uid: Long): String? =
    try {
        deviceRepository.getAutoConnectTarget(uid)?.deviceId
    } catch (e: Exception) {
        null
    }
