/*
 * Runs BLE SDK and client setup through RingApp and reports whether it ended up initialized,
 * keeping bleInitializing true only during the attempt.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.yucheng.YcRingBleClient

/**
 * BLE 初始化任务：懒初始化入口。
 */
class BleInitTask(
    private val app: RingApp,
) {
    suspend operator fun invoke(): Boolean {
        try {
            app.bleInitializing = true
            val client = app.getOrCreateBleClient() as YcRingBleClient
            app.initBleSdkAndClient(client)
            return app.bleInitialized
        } finally {
            // Reset in finally, so an exception or cancellation cannot leave the flag stuck at
            // true.
            app.bleInitializing = false
        }
    }
}
