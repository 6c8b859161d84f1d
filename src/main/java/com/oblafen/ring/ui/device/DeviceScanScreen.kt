/*
 * Renders the ring scan page and drives the scan-and-connect flow from UI state. On entry it
 * checks the Bluetooth permissions that Android 12 and later require and requests any that are
 * missing; otherwise it starts the first scan once prepareBleRuntimeReady returns true. The
 * scanned devices and the connection state arrive as lifecycle-aware flows from the app's BLE
 * client, while remembered local states track the scan animation, pull-to-refresh, the one device
 * being connected and a pending error message. A tap on a row either disconnects the connected
 * device or, when no connect is pending, records that device as pending and launches
 * deviceConnectAction.
 */
package com.oblafen.ring.ui.device

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.BleScanDevice
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing
import kotlinx.coroutines.launch

/**
 * 扫描附近的戒指并连接。进入页面先扫描一次（5 秒无结果重扫一次），下拉重新扫描，离开页面停止扫描。
 * 点击列表中的戒指：已连接的断开，其余的经 MAC 授权校验后连接。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceScanScreen(
    navController: NavHostController,
    showOnboardingActions: Boolean = false,
    showGuideSummaryAction: Boolean = false,
    onDeviceConnected: () -> Unit = EmptyCallback,
    onBack: () -> Unit = { navController.popBackStack() },
    onSkip: () -> Unit = EmptyAction,
) {
    val context = LocalContext.current
    // The cast expects the application object to be RingApp; any other type throws
    // ClassCastException.
    val app = context.applicationContext as RingApp
    // remember keeps the same client instance across recompositions.
    val bleClient = remember { app.bleClient }
    val colors = LocalRingColors.current
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle stops collecting while the screen is below the started state and
    // resumes with the latest value.
    val devices by bleClient.scannedDevices.collectAsStateWithLifecycle()
    val connectionState by bleClient.connectionState.collectAsStateWithLifecycle()
    // Starts true, so the radar is drawn at full opacity from the first frame.
    val isScanAnimating = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Holds the id of the device whose connect is in flight; null means none is pending, and while
    // it is set, taps on other disconnected rows are ignored.
    val pendingConnectDeviceId = remember { mutableStateOf<String?>(null) }
    // Filled in by the connect paths and consumed by the toast effect below, which resets it to
    // null.
    val connectErrorMessage = remember { mutableStateOf<String?>(null) }
    // Only a Connected state yields an id; every other state, including Failed, gives null.
    val connectedDeviceId = (connectionState as? BleConnectionState.Connected)?.device?.deviceId

    // The launcher is registered during composition, so it already exists when the entry effect
    // launches it.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) {
            // Every requested permission must be granted, and one denial takes the else branch; an
            // empty result map also counts as all granted.
            scope.launch { handlePermissionResult(app, isScanAnimating, isRefreshing) }
        } else {
            permissionFinishAction(isScanAnimating, isRefreshing)
        }
    }

    LaunchedEffect(Unit) {
        // Below Android 12 no runtime Bluetooth permission is requested, so the list is empty and
        // the flow goes straight to prepareBleRuntimeReady.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            emptyArray()
        }
        // Only permissions not yet granted are requested again.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            // The scan does not start here; it continues from the launcher callback once the user
            // answers.
            permissionLauncher.launch(missing.toTypedArray())
        } else if (prepareBleRuntimeReady(app)) {
            runInitialScan(app, bleClient, isScanAnimating, isRefreshing)
        } else {
            permissionFinishAction(isScanAnimating, isRefreshing)
        }
    }
    // Keyed on Unit, so the dispose callback runs once, when the screen leaves composition.
    DisposableEffect(Unit) { ScanDisposeEffect(app, bleClient) }

    // The pending id is cleared once the link settles: connected goes on, a failure shows its error.
    LaunchedEffect(connectionState) {
        // Connection changes that come while this page has no connect in flight are ignored.
        if (pendingConnectDeviceId.value == null) return@LaunchedEffect
        // Any Connected state counts, whichever device it names; Failed hands the error and both
        // states to showConnectError.
        when (val state = connectionState) {
            is BleConnectionState.Connected -> {
                clearPendingConnect(pendingConnectDeviceId)
                // Outside onboarding the page stays open, and the connected device's row shows its
                // status instead.
                if (showOnboardingActions) onDeviceConnected()
            }
            is BleConnectionState.Failed -> showConnectError(state.error, pendingConnectDeviceId, connectErrorMessage)
            else -> Unit
        }
    }
    // Keyed on the message value, so each new message shows once; resetting it to null starts the
    // effect again, and then it does nothing.
    LaunchedEffect(connectErrorMessage.value) {
        connectErrorMessage.value?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            connectErrorMessage.value = null
        }
    }

    // The top bar and the scan list stack vertically, and an onboarding button can follow at the
    // bottom.
    Column(modifier = Modifier.fillMaxSize().background(colors.bgMain)) {
        RingTopBar(
            title = stringResource(R.string.device_action_search),
            onBack = onBack,
            actions = {
                if (showOnboardingActions) {
                    // Skip is offered only in onboarding mode.
                    Text(
                        text = stringResource(R.string.common_skip),
                        color = colors.textSecondary,
                        modifier = Modifier.clickable(onClick = SkipClickAction(onSkip)),
                    )
                }
            },
        )
        // Both flags are set before the coroutine starts, so the refresh indicator and the radar
        // react on this frame; deviceRefreshAction receives both flags.
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = {
                isRefreshing.value = true
                isScanAnimating.value = true
                scope.launch { deviceRefreshAction(app, bleClient, isScanAnimating, isRefreshing) }
            },
            modifier = Modifier.weight(1f),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp)) {
                // The first item is a header with the radar, the optional guide text and the
                // empty-list hint, so it scrolls together with the devices.
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = RingSpacing.lg),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The radar dims to 40% opacity whenever the animation flag is false.
                        Canvas(Modifier.size(140.dp).alpha(if (isScanAnimating.value) 1f else 0.4f)) { drawRadarScan() }
                        // The guide text appears only when the caller asks for the guide summary.
                        if (showGuideSummaryAction) {
                            Text(
                                text = stringResource(R.string.onboarding_binding_step_finish_desc),
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = RingSpacing.md),
                            )
                        }
                        // The footer hint shows only while the device list is empty.
                        if (devices.isEmpty()) {
                            Text(
                                text = stringResource(R.string.onboarding_binding_footer),
                                color = colors.textTertiary,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = RingSpacing.md),
                            )
                        }
                    }
                }
                // Rows are keyed by deviceId, so a row keeps its identity when the list reorders;
                // LazyColumn requires each key in the list to be unique.
                items(devices, key = { it.deviceId }) { device ->
                    ScanDeviceRow(
                        device = device,
                        isConnected = device.deviceId == connectedDeviceId,
                        isConnecting = device.deviceId == pendingConnectDeviceId.value,
                        onClick = {
                            if (device.deviceId == connectedDeviceId) {
                                // Tapping the connected row disconnects it, even while another
                                // connect is pending.
                                scope.launch { deviceDisconnectAction(app, bleClient) }
                            } else if (pendingConnectDeviceId.value == null) {
                                // The pending id is set before the coroutine starts, so a second
                                // tap in the same frame is already blocked by the null check.
                                pendingConnectDeviceId.value = device.deviceId
                                scope.launch {
                                    deviceConnectAction(device, app, context, bleClient, pendingConnectDeviceId, connectErrorMessage)
                                }
                            }
                        },
                    )
                    // A divider follows every row, including the last one.
                    RingDivider()
                }
            }
        }
        // The Next button appears only in onboarding and only once a device is connected; it calls
        // the same callback as the automatic path above.
        if (showOnboardingActions && connectedDeviceId != null) {
            Button(
                onClick = onDeviceConnected,
                modifier = Modifier.fillMaxWidth().padding(22.dp),
            ) { DeviceScanNextLabel() }
        }
    }
}

/**
 * One scan result row: the device name or a fallback name, the address with its signal strength,
 * and a status label on the right.
 */
@Composable
private fun ScanDeviceRow(
    device: BleScanDevice,
    isConnected: Boolean,
    isConnecting: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalRingColors.current
    // The whole row is one click target, and clipping keeps the ripple inside its small rounded
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RingRadius.sm)
            .clickable(onClick = onClick)
            .padding(vertical = RingSpacing.md),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the remaining width, so the status label stays at the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            // A null or blank advertised name falls back to the default device name string.
            Text(
                text = device.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.profile_default_device_name),
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
            // With no MAC the device id is shown instead; a MAC with RSSI -60 shows the MAC, two
            // spaces, then -60 dBm.
            Text(
                text = "${device.mac ?: device.deviceId}  ${device.rssi} dBm",
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Connected wins if both flags are true; with neither set, no label is drawn.
        val status = when {
            isConnected -> stringResource(R.string.device_status_connected)
            isConnecting -> stringResource(R.string.device_status_connecting)
            else -> null
        }
        if (status != null) {
            Text(text = status, color = colors.accent, style = MaterialTheme.typography.labelMedium)
        }
    }
}
