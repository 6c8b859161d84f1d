/*
 * Pushes a local device record to the cloud when that device is bound to a server device id. It
 * checks, in order, cloud readiness, a current local user, the stored device, a non-blank
 * serverDeviceId and a refreshed authenticated session, and returns with a log line at the first
 * check that fails. The result of updateDeviceInfo is only logged, and any Exception is caught and
 * logged rather than passed to the caller.
 */
package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger

/**
 * 将本地设备信息同步到已绑定的云端设备。
 * 云端更新失败时不回滚本地状态。
 */
internal suspend fun RingApp.uploadCloudDeviceInfoIfBound(
    deviceId: String,
    reason: String
) {
    try {
        // Runs before any local repository read below.
        ensureDatabaseInitialized()
        if (!cloudInitialized || _cloudDeviceRepository == null || _cloudAuthRepository == null) {
            AppLogger.d(
                "RingApp",
                "cloud device update[$reason] skipped: cloud not ready, device=${AppLogger.maskMac(deviceId)}"
            )
            return
        }

        val user = userRepository.getCurrentUser()
        if (user == null) {
            AppLogger.d(
                "RingApp",
                "cloud device update[$reason] skipped: no local user, device=${AppLogger.maskMac(deviceId)}"
            )
            return
        }

        val device = deviceRepository.getDevice(deviceId)
        if (device == null) {
            AppLogger.w(
                "RingApp",
                "cloud device update[$reason] skipped: local device missing, device=${AppLogger.maskMac(deviceId)}"
            )
            return
        }

        val serverDeviceId = device.serverDeviceId
        // isNullOrBlank treats null, empty and whitespace-only ids alike as unbound, so nothing is
        // sent.
        if (serverDeviceId.isNullOrBlank()) {
            AppLogger.d(
                "RingApp",
                "cloud device update[$reason] skipped: not bound, device=${AppLogger.maskMac(deviceId)}"
            )
            return
        }

        // Copied into locals so the update below uses one non-null snapshot even if the properties
        // change after the first check.
        val authRepository = _cloudAuthRepository
        val deviceRepository = _cloudDeviceRepository
        if (authRepository == null || deviceRepository == null) {
            AppLogger.w(
                "RingApp",
                "cloud device update[$reason] skipped: repository unavailable, device=${AppLogger.maskMac(deviceId)}"
            )
            return
        }

        // The reason becomes part of the session tag, so reason "battery" gives
        // "device_update_battery"; false skips the upload without error.
        val authenticated = refreshAuthenticatedCloudSession(user, "device_update_$reason")
        if (!authenticated) {
            AppLogger.d("RingApp", "cloud device update[$reason] skipped: authentication required")
            return
        }

        // Both outcomes are only logged, and nothing is retried.
        deviceRepository.updateDeviceInfo(device)
            .onSuccess {
                AppLogger.d(
                    "RingApp",
                    "cloud device update[$reason] success: device=${AppLogger.maskMac(deviceId)}, battery=${device.batteryPercent}"
                )
            }
            .onFailure { throwable ->
                AppLogger.w(
                    "RingApp",
                    "cloud device update[$reason] failed: device=${AppLogger.maskMac(deviceId)}, error=${throwable.message}"
                )
            }
    } catch (e: Exception) {
        // Any Exception from the steps above, including database initialization, ends here and is
        // logged, not rethrown.
        AppLogger.e(
            "RingApp",
            "cloud device update[$reason] exception: device=${AppLogger.maskMac(deviceId)}",
            e
        )
    }
}
