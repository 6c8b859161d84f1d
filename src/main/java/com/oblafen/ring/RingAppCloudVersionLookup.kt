/*
 * Wraps RingApp so callers can fetch the cloud app-version repository, tagging each request with
 * an app_update_ source.
 */
package com.oblafen.ring

import com.oblafen.ring.data.cloud.CloudAppVersionRepository

/**
 * RingApp 云端 App 版本仓库查询端口。
 */
internal class RingAppCloudVersionLookup(
    private val app: RingApp,
) {
    suspend operator fun invoke(source: String): CloudAppVersionRepository? =
        app.ensureCloudAppVersionRepositoryReady("app_update_$source")
}
