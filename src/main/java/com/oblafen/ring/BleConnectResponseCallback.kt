/*
 * Forwards each global BLE connection-state code from the SDK to RingApp, logs it with its state
 * name and marks it as coming from the global callback.
 */
package com.oblafen.ring

import com.oblafen.ring.core.logging.AppLogger
import com.yucheng.ycbtsdk.response.BleConnectResponse

class BleConnectResponseCallback(
    private val app: RingApp,
) : BleConnectResponse {
    override fun onConnectResponse(code: Int) {
        AppLogger.d(
            "RingApp",
            "全局连接状态变化: code=$code, stateName=${app.getStateName(code)}",
        )
        app.handleBleConnectCode(code, fromGlobalCallback = true)
    }
}
