/*
 * Asks the sync server whether a newer app version exists on the IO dispatcher, and wraps the
 * reply in a Result: success carries the version data, while a non-"0" code, a missing payload or
 * a thrown exception becomes a logged failure.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.remote.api.SyncServerAppApi
import com.oblafen.ring.data.remote.dto.CheckAppVersionData
import com.oblafen.ring.data.remote.dto.CheckAppVersionReq
import kotlinx.coroutines.withContext

class CloudAppVersionRepository(
    private val appApi: SyncServerAppApi,
    private val dispatcherProvider: DispatcherProvider,
) {
    suspend fun checkAppVersion(): Result<CheckAppVersionData> =
        withContext(dispatcherProvider.io) {
            // Errors thrown by the call are caught below and returned as a failure instead of
            // propagating.
            try {
                // 平台、渠道与当前版本号为固定值
                val resp = appApi.checkAppVersion(
                    CheckAppVersionReq(
                        "android",
                        "official",
                        "1.1.8",
                        18L,
                    )
                )
                // Only code "0" counts as success; any other code fails with the server's message,
                // even when data is present.
                if (resp.code != "0") {
                    AppLogger.w(TAG, "checkAppVersion: failed, code=${resp.code}, msg=${resp.message}")
                    return@withContext Result.failure(
                        CloudProfileException("检查更新失败: ${resp.message}")
                    )
                }
                // A "0" reply without data is still a failure, so callers never receive a null
                // payload.
                val data = resp.data ?: return@withContext Result.failure(
                    CloudProfileException("检查更新响应为空")
                )
                AppLogger.i(
                    TAG,
                    "checkAppVersion: success, hasUpdate=${data.hasUpdate}, latest=${data.latestVersionName}/${data.latestVersionCode}"
                )
                Result.success(data)
            } catch (e: Exception) {
                AppLogger.e(TAG, "checkAppVersion: exception", e)
                Result.failure(e)
            }
        }

    companion object {
        private const val TAG = "CloudAppVersionRepository"
    }
}
