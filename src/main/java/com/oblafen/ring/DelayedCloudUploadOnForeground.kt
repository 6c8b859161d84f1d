/*
 * Launches an app-scope job that waits 30 seconds, then starts cloud auto-upload if the app is
 * still in the foreground; the Job is returned so it can be cancelled.
 */
package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun RingApp.delayedCloudUploadOnForeground(): Job {
    return appScope.launch {
        AppLogger.d("RingApp", "cloud upload scheduled: reason=foreground_delayed_sync, delay=30000ms")
        delay(30_000)
        if (!_isAppForeground.value) {
            AppLogger.d("RingApp", "cloud upload skipped: app background, reason=foreground_delayed_sync")
            return@launch
        }
        startCloudAutoUploadIfReady("app_foreground")
        // Only logs: a null scheduler after the start attempt is reported as not ready.
        if (cloudAutoUploadScheduler == null) {
            AppLogger.d(
                "RingApp",
                "cloud upload skipped: scheduler not ready, reason=foreground_delayed_sync",
            )
        }
    }
}
