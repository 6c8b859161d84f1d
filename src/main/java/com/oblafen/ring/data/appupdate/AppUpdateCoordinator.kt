/*
 * Decides when to ask a cloud repository for a newer app version and publishes the update to show
 * in updateInfo. scheduleAutoCheck starts a delayed automatic check on appScope. checkForUpdate
 * lets an automatic run go ahead only while the app is in the foreground and at most once per
 * local day, and it refuses to overlap a running check. It then turns the repository Result into
 * an AppUpdateCheckResult. Private SharedPreferences keep the last auto-check time and the
 * dismissed version, so throttling and suppression persist. Manual checks bypass the foreground
 * gate, the daily throttle and dismissal suppression.
 */
package com.oblafen.ring.data.appupdate

import android.content.Context
import android.content.SharedPreferences

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.cloud.CloudAppVersionRepository

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdateCoordinator(
    context: Context,
    private val appScope: CoroutineScope,
    private val dispatcherProvider: DispatcherProvider,
    private val isAppForeground: StateFlow<Boolean>,
    private val repositoryProvider: suspend (String) -> CloudAppVersionRepository?
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()

    private var autoCheckJob: Job? = null

    fun scheduleAutoCheck(
        reason: String,
        delayMillis: Long = AUTO_CHECK_DELAY_MILLIS
    ) {
        // Cancelling the pending job collapses repeated calls into one. For example, two calls 2 s
        // apart give a single check 5 s after the second call.
        autoCheckJob?.cancel()
        autoCheckJob = appScope.launch {
            AppLogger.d(TAG, "app update auto check scheduled: reason=$reason, delay=${delayMillis}ms")
            delay(delayMillis)
            checkForUpdate(reason = reason, manual = false)
        }
    }

    suspend fun checkForUpdate(
        reason: String,
        manual: Boolean
    ): AppUpdateCheckResult {
        // A background automatic check returns before the day is marked as checked, so a later
        // foreground check the same day can still run.
        if (!manual && !isAppForeground.value) {
            AppLogger.d(TAG, "app update check skipped: app background, reason=$reason")
            return AppUpdateCheckResult.IgnoredByUser
        }
        if (!manual && !shouldAutoCheckToday()) {
            AppLogger.d(TAG, "app update check skipped: daily throttled, reason=$reason")
            return AppUpdateCheckResult.IgnoredByUser
        }
        // Only one check runs at a time. A caller arriving during a check gets IgnoredByUser at
        // once instead of waiting.
        if (_isChecking.value) {
            AppLogger.d(TAG, "app update check ignored: already checking, reason=$reason")
            return AppUpdateCheckResult.IgnoredByUser
        }

        _isChecking.value = true
        try {
            if (!manual) {
                // The day is marked before the repository call, so a failed automatic check still
                // uses up that day's attempt.
                markAutoCheckedNow()
            }
            val repository = repositoryProvider(reason)
                ?: return AppUpdateCheckResult.Failed("云端服务未就绪")
            val result = repository.checkAppVersion()
            if (result.isFailure) {
                val message = result.exceptionOrNull()?.message ?: "未知错误"
                AppLogger.w(TAG, "app update check failed: reason=$reason, error=$message")
                return AppUpdateCheckResult.Failed(message)
            }

            val payload = result.getOrThrow()
            AppLogger.i(
                TAG,
                "app update check result: reason=$reason, manual=$manual, hasUpdate=${payload.hasUpdate}, latest=${payload.latestVersionCode}, force=${payload.forceUpdate}"
            )
            if (!payload.hasUpdate) {
                return AppUpdateCheckResult.NoUpdate
            }

            val info = AppUpdateInfo(
                payload.latestVersionName,
                payload.latestVersionCode,
                payload.forceUpdate,
                payload.title,
                payload.releaseNotes,
                payload.downloadUrl,
                payload.fileSizeBytes,
                payload.sha256
            )

            // A non-forced automatic result matching the dismissed version is dropped, and
            // updateInfo is left untouched.
            if (!manual && shouldSuppressPrompt(info)) {
                AppLogger.i(
                    TAG,
                    "app update prompt suppressed: dismissedVersion=${info.latestVersionCode}"
                )
                return AppUpdateCheckResult.IgnoredByUser
            }

            // A missing version code is stored as 0.
            prefs.edit().putLong(KEY_LAST_PROMPT_VERSION_CODE, info.latestVersionCode ?: 0L).apply()
            _updateInfo.value = info
            return AppUpdateCheckResult.UpdatePrompted
        } finally {
            // Resetting in finally covers every early return and thrown exception, so a failed
            // check cannot block later ones.
            _isChecking.value = false
        }
    }

    fun dismissCurrentUpdate() {
        val current = _updateInfo.value ?: return
        // Forced updates cannot be dismissed, so their prompt stays published.
        if (current.forceUpdate) return
        // Suppose 42 is stored here. A later automatic result with code 42 is suppressed, while 43
        // is shown.
        val versionCode = current.latestVersionCode ?: 0L
        prefs.edit()
            .putLong(KEY_DISMISSED_VERSION_CODE, versionCode)
            .putLong(KEY_DISMISSED_AT, System.currentTimeMillis())
            .apply()
        AppLogger.i(TAG, "app update dismissed: version=$versionCode")
        _updateInfo.value = null
    }

    /**
     * Reads the preference on the default dispatcher rather than the caller's.
     */
    private suspend fun shouldAutoCheckToday(): Boolean = withContext(dispatcherProvider.default) {
        val lastCheckedAt = prefs.getLong(KEY_LAST_AUTO_CHECK_AT, 0L)
        // A value of 0 means no automatic check has been recorded, so the first one always
        // proceeds.
        if (lastCheckedAt <= 0L) return@withContext true
        val zone = ZoneId.systemDefault()
        val lastDate = Instant.ofEpochMilli(lastCheckedAt).atZone(zone).toLocalDate()
        // Compares calendar dates in the device zone, so a check at 23:59 and another at 00:01
        // both run.
        lastDate != LocalDate.now(zone)
    }

    private fun markAutoCheckedNow() {
        prefs.edit().putLong(KEY_LAST_AUTO_CHECK_AT, System.currentTimeMillis()).apply()
    }

    private fun shouldSuppressPrompt(info: AppUpdateInfo): Boolean {
        if (info.forceUpdate) return false
        val dismissedVersion = prefs.getLong(KEY_DISMISSED_VERSION_CODE, 0L)
        // A stored 0 never equals a null version code, so an update without a code is never
        // suppressed.
        return dismissedVersion == info.latestVersionCode
    }

    companion object {
        private const val TAG = "AppUpdateCoordinator"
        private const val PREFS_NAME = "app_update_prefs"
        private const val KEY_LAST_AUTO_CHECK_AT = "last_auto_check_at"
        private const val KEY_DISMISSED_VERSION_CODE = "dismissed_version_code"
        private const val KEY_DISMISSED_AT = "dismissed_at"
        private const val KEY_LAST_PROMPT_VERSION_CODE = "last_prompt_version_code"
        private const val AUTO_CHECK_DELAY_MILLIS = 5_000L
    }
}
