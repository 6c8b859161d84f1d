/*
 * Registers a locally stored device with the cloud in guarded steps. It first makes sure the
 * database and cloud runtime are ready, then requires a local user and a stored device record. A
 * device that already has a server ID is not bound again, and its info upload is requested
 * instead. Binding also needs both cloud repositories and a refreshed authenticated session.
 * Skips, results and exceptions are all logged rather than returned.
 */
package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger

/**
 * 云端设备绑定任务。
 */
class CloudDeviceBindTask(
    private val app: RingApp,
    private val deviceId: String,
) {
    suspend operator fun invoke() {
        try {
            app.ensureDatabaseInitialized()
            // Any one of these three being missing triggers cloud init. The repositories are
            // checked again below because initCloudSync may still leave them null.
            if (!app.cloudInitialized ||
                app._cloudDeviceRepository == null ||
                app._cloudAuthRepository == null
            ) {
                AppLogger.i(
                    "RingApp",
                    "cloud device bind[$deviceId]: initializing cloud runtime",
                )
                app.initCloudSync()
            }

            val user = app.userRepository.getCurrentUser()
            if (user == null) {
                AppLogger.d(
                    "RingApp",
                    "cloud device bind skipped: no local user, device=${AppLogger.maskMac(deviceId)}"
                )
                return
            }

            val device = app.deviceRepository.getDevice(deviceId)
            if (device == null) {
                AppLogger.w(
                    "RingApp",
                    "cloud device bind skipped: local device missing, device=${AppLogger.maskMac(deviceId)}"
                )
                return
            }

            // A non-blank serverDeviceId counts as already bound, while null or blank goes on to
            // binding.
            if (!device.serverDeviceId.isNullOrBlank()) {
                AppLogger.d(
                    "RingApp",
                    "cloud device bind skipped: already bound, device=${AppLogger.maskMac(deviceId)}, " +
                        "serverDeviceId=${device.serverDeviceId}, battery=${device.batteryPercent}"
                )
                app.uploadCloudDeviceInfoIfBound(deviceId, "connected_already_bound")
                return
            }

            // Copied into locals so the null checks below smart-cast and the bind uses the same
            // instances.
            val authRepository = app._cloudAuthRepository
            val deviceRepository = app._cloudDeviceRepository
            if (authRepository == null || deviceRepository == null) {
                AppLogger.w(
                    "RingApp",
                    "cloud device bind skipped: cloud repository unavailable, " +
                        "device=${AppLogger.maskMac(deviceId)}"
                )
                return
            }

            // Binding goes ahead only if the session refresh for this user succeeds; otherwise the
            // task stops quietly.
            val authenticated = app.refreshAuthenticatedCloudSession(
                user = user,
                trigger = "device_bind",
            )
            if (!authenticated) {
                AppLogger.d(
                    "RingApp",
                    "cloud device bind skipped: authentication required"
                )
                return
            }

            AppLogger.i(
                "RingApp",
                "cloud device bind start: device=${AppLogger.maskMac(deviceId)}"
            )
            // bindDevice returns a Result whose success and failure are only logged, with no retry
            // or rethrow.
            deviceRepository
                .bindDevice(device)
                .onSuccess { bound ->
                    AppLogger.i(
                        "RingApp",
                        "cloud device bind success: device=${AppLogger.maskMac(deviceId)}, " +
                            "serverDeviceId=${bound.serverDeviceId}"
                    )
                }.onFailure { error ->
                    AppLogger.w(
                        "RingApp",
                        "cloud device bind failed: device=${AppLogger.maskMac(deviceId)}, " +
                            "error=${error.message}"
                    )
                }
        } catch (e: Exception) {
            // Catches exceptions from every step above, including database and cloud init, so the
            // task does not throw them to its caller.
            AppLogger.e(
                "RingApp",
                "cloud device bind exception: device=${AppLogger.maskMac(deviceId)}",
                e
            )
        }
    }
}
