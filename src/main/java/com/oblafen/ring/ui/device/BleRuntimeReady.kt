/*
 * Hands BLE runtime preparation to the app and returns its Boolean result.
 */
package com.oblafen.ring.ui.device

import com.oblafen.ring.RingApp

internal suspend fun prepareBleRuntimeReady(app: RingApp): Boolean {
    return app.prepareBleRuntime(false)
}
