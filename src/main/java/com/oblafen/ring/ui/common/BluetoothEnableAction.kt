/*
 * Returns one remembered click action. It asks the system to switch Bluetooth on when it is off,
 * and otherwise reports it as enabled at once. The callbacks are read through
 * rememberUpdatedState, so that single lambda always calls the latest ones.
 */
package com.oblafen.ring.ui.common

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

@Composable
fun rememberBluetoothEnableAction(
    isBluetoothEnabled: () -> Boolean?,
    onBluetoothEnabled: () -> Unit,
    onRequestFailed: () -> Unit,
): () -> Unit {
    val currentIsBluetoothEnabled by rememberUpdatedState(isBluetoothEnabled)
    val currentOnBluetoothEnabled by rememberUpdatedState(onBluetoothEnabled)
    val currentOnRequestFailed by rememberUpdatedState(onRequestFailed)

    val enableBluetoothLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK counts as success. A declined request calls neither callback.
                currentOnBluetoothEnabled()
            }
        }

    return remember {
        {
            when (currentIsBluetoothEnabled()) {
                false -> {
                    // A launch that throws, for example when no activity handles the request, goes
                    // to onRequestFailed instead of crashing.
                    runCatching {
                        enableBluetoothLauncher.launch(
                            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        )
                    }.onFailure {
                        currentOnRequestFailed()
                    }
                }
                // A null answer is handled like true, so no prompt is shown.
                true, null -> currentOnBluetoothEnabled()
            }
        }
    }
}
