/*
 * Waits one second, then starts cloud auto-upload if the app is still in the foreground; the
 * caller's reason is only logged.
 */
package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger
import kotlinx.coroutines.delay

internal suspend fun RingApp.delayedCloudUploadAfterSport(reason: String) {
    delay(1_000)
    if (!_isAppForeground.value) {
        AppLogger.d("RingApp", "cloud upload skipped: app background, reason=$reason")
        return
    }
    startCloudAutoUploadIfReady("sport_terminal")
}
