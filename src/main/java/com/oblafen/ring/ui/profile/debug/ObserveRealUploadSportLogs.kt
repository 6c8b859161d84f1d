/*
 * Sends each real-upload sport debug log from the ring client to a collector bound to the view
 * model.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.ble.yucheng.YcRingBleClient

suspend fun observeRealUploadSportLogs(
    ycClient: YcRingBleClient,
    model: DebugViewModel
) {
    ycClient.realUploadSportDebugLogs.collect(RealUploadSportLogCollector(model))
}
