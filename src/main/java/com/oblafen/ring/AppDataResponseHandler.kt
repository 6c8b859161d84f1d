/*
 * Routes the SDK's device-to-app data pushes into the app's BLE client.
 */
package com.oblafen.ring

import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import com.yucheng.ycbtsdk.response.BleDeviceToAppDataResponse

class AppDataResponseHandler(
    private val app: RingApp
) : BleDeviceToAppDataResponse {
    override fun onDataResponse(resultCode: Int, dataHashMap: HashMap<*, *>?) {
        (app._bleClient as? YcRingBleClient)?.handleDeviceToAppData(resultCode, dataHashMap)
    }
}
