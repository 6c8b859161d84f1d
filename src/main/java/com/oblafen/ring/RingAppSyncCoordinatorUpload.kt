/*
 * Adapts RingApp's realtime activity summary upload for sync, passing the caller's source through
 * unchanged and returning its RingResult.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.command.RingResult

/**
 * RingApp 同步协调器上传端口。
 */
internal class RingAppSyncCoordinatorUpload(
    private val app: RingApp,
) {
    suspend operator fun invoke(source: String): RingResult<Boolean> =
        app.requestRealtimeActivitySummaryUploadForSync(source)
}
