/*
 * Turns real-upload sport on or off on the ring client and returns the client's RingResult
 * unchanged.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.yucheng.YcRingBleClient

suspend fun setRealUploadSportResult(
    ycClient: YcRingBleClient,
    enabled: Boolean
): RingResult<Boolean> = ycClient.setRealUploadSport(enabled)
