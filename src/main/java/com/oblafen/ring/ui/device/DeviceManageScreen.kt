/*
 * Renders the device management screen: a summary of the bound ring, menu rows for copying its
 * MAC, opening settings and calibration, syncing and device commands, and buttons for connecting.
 * Screen data comes from DeviceManageViewModel.uiState, and the syncing flag comes from the
 * optional MainViewModel's isRefreshing flow. Row taps either navigate, call the view models, or
 * set the local confirmAction that opens DeviceActionConfirmDialog. Confirming in that dialog
 * clears confirmAction and then calls restart, unbind or factory reset. Feedback messages go
 * through viewModel.showToast and are displayed by the LaunchedEffect that watches
 * uiState.toastMessage.
 */
package com.oblafen.ring.ui.device

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.ui.MainViewModel
import com.oblafen.ring.ui.common.SmbChevronRight
import com.oblafen.ring.ui.home.BluetoothEnabledCheck
import com.oblafen.ring.ui.common.rememberBluetoothEnableAction
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.syncUpdateTimeText
import com.oblafen.ring.ui.navigation.Routes
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing
import kotlinx.coroutines.flow.flowOf

/**
 * Both navController and mainViewModel default to null, and every use goes through a safe call.
 * Without them, navigation taps, back and sync do nothing, but the rest of the screen still works.
 */
@Composable
fun DeviceManageScreen(
    navController: NavHostController? = null,
    mainViewModel: MainViewModel? = null,
    viewModel: DeviceManageViewModel = viewModel(factory = DeviceManageViewModel.Factory()),
) {
    val scheme = LocalRingColors.current
    val context = LocalContext.current
    // These strings are read here during composition because stringResource is composable and
    // cannot be called inside the onClick and callback lambdas that use them.
    val copiedText = stringResource(R.string.device_mac_copied)
    val emptyText = stringResource(R.string.device_mac_empty)
    val syncStartedText = stringResource(R.string.device_sync_started)
    val bluetoothDisabledText = stringResource(R.string.profile_bluetooth_disabled_reconnect)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // With no MainViewModel the flow falls back to a single false value, so the sync row always
    // shows the last sync time instead of the syncing label.
    val isSyncing by (mainViewModel?.isRefreshing ?: flowOf(false)).collectAsStateWithLifecycle(initialValue = false)
    val lastSyncText = syncUpdateTimeText(uiState.lastSyncAt)
    // A null value means no dialog is shown. Setting it to an action opens the confirmation dialog
    // for that action.
    var confirmAction by remember { mutableStateOf<DeviceConfirmAction?>(null) }
    // The returned action becomes the Reconnect button handler. toggleConnection is called once
    // Bluetooth is enabled, and a toast is shown if the enable request fails.
    val enableReconnect = rememberBluetoothEnableAction(
        BluetoothEnabledCheck,
        onBluetoothEnabled = { viewModel.toggleConnection() },
        onRequestFailed = { viewModel.showToast(bluetoothDisabledText) },
    )

    // The effect restarts each time toastMessage changes and does nothing while it is null.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            // The message is cleared right after it is shown, so a later identical message is a
            // new value and shows again.
            viewModel.clearToast()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(scheme.bgMain)
            .padding(horizontal = 22.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(16.dp))
        RingTopBar(
            title = stringResource(R.string.profile_menu_device_info),
            onBack = { navController?.popBackStack() },
            horizontalPadding = 0.dp,
        )
        Spacer(Modifier.height(RingSpacing.sm))
        DeviceSummary(
            device = uiState.device,
            deviceName = uiState.deviceName,
        )
        Spacer(Modifier.height(RingSpacing.lg))

        DeviceMenuSection {
            // The value shows "--" both when there is no device and when its MAC is blank, which
            // matches the cases where copyDeviceMac returns false.
            val device = uiState.device
            DeviceMenuRow(
                title = stringResource(R.string.device_action_copy_mac),
                value = device?.macAddress?.takeIf { it.isNotBlank() } ?: "--",
                onClick = {
                    if (copyDeviceMac(context, uiState.device?.macAddress)) {
                        viewModel.showToast(copiedText)
                    } else {
                        // This branch runs for a null device as well as for a null or blank MAC.
                        viewModel.showToast(emptyText)
                    }
                },
            )
        }

        DeviceMenuSection {
            DeviceMenuRow(
                title = stringResource(R.string.device_menu_health_settings),
                onClick = { navController?.navigate(Routes.HealthSettings.route) },
            )
        }

        DeviceMenuSection {
            DeviceMenuRow(
                title = stringResource(R.string.device_menu_blood_sugar_calibration),
                onClick = { navController?.navigate(Routes.BloodSugarCalibration.route) },
            )
        }

        // While isSyncing is true the value reads as the syncing label, and it returns to the
        // formatted last sync time when refreshing ends.
        DeviceMenuSection {
            DeviceMenuRow(
                title = stringResource(R.string.device_menu_sync_data),
                value = if (isSyncing) stringResource(R.string.device_status_syncing) else lastSyncText,
                onClick = {
                    mainViewModel?.syncData()
                    viewModel.showToast(syncStartedText)
                },
            )
        }

        // Restart, unbind and factory reset never run straight from the row. They only record the
        // pending action, and the dialog's confirm button runs it.
        DeviceMenuSection {
            DeviceMenuRow(
                title = stringResource(R.string.device_menu_restart_ring),
                onClick = { confirmAction = DeviceConfirmAction.Restart },
            )
        }
        DeviceMenuSection {
            DeviceMenuRow(
                title = stringResource(R.string.device_menu_unbind),
                danger = true,
                onClick = { confirmAction = DeviceConfirmAction.Unbind },
            )
        }
        DeviceMenuSection {
            DeviceMenuRow(
                title = stringResource(R.string.device_menu_factory_reset),
                danger = true,
                onClick = { confirmAction = DeviceConfirmAction.Reset },
            )
        }

        Spacer(Modifier.height(RingSpacing.xl))
        // canReconnect only checks that a device record exists, not whether it is reachable.
        DeviceConnectionActions(
            isConnected = uiState.isConnected,
            canReconnect = uiState.device != null,
            onDisconnect = { viewModel.toggleConnection() },
            onSearch = { navController?.navigate(Routes.DeviceScan.route) },
            onReconnect = enableReconnect,
        )

        Spacer(Modifier.height(RingSpacing.xxl))
    }

    // onConfirm clears confirmAction before running the command, so the dialog closes even if the
    // view model call throws or takes time. The when statement maps each of the three actions to
    // its view model call.
    confirmAction?.let { action ->
        DeviceActionConfirmDialog(
            action = action,
            onDismiss = { confirmAction = null },
            onConfirm = {
                confirmAction = null
                when (action) {
                    DeviceConfirmAction.Restart -> viewModel.restartDevice()
                    DeviceConfirmAction.Unbind -> viewModel.unbindDevice()
                    DeviceConfirmAction.Reset -> viewModel.restoreFactory()
                }
            },
        )
    }
}

/**
 * Shows the device name, or a "no bound device" label when device is null. The deviceName
 * parameter is ignored in that case. The battery level is shown on the right.
 */
@Composable
private fun DeviceSummary(
    device: DeviceEntity?,
    deviceName: String,
) {
    val scheme = LocalRingColors.current
    // Out-of-range readings are clamped. For example, 120 shows as "100%" and -5 as "0%". A null
    // device or null battery shows "--" in the tertiary color.
    val battery = device?.batteryPercent?.coerceIn(0, 100)

    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = RingSpacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the icon and name take all width left over after the battery text, so
        // the battery stays pinned to the right edge.
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RingDeviceIcon(modifier = Modifier.size(44.dp))
            Spacer(Modifier.width(RingSpacing.md))
            Column {
                Text(
                    text = if (device != null) deviceName else stringResource(R.string.device_no_bound_device),
                    color = scheme.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = battery?.let { "$it%" } ?: "--",
                color = if (battery != null) scheme.success else scheme.textTertiary,
                style = MaterialTheme.typography.displaySmall,
            )
        }
    }
}

/**
 * Returns false without touching the clipboard when the MAC is null or blank. Otherwise it places
 * the MAC on the primary clip as plain text labelled "Ring MAC" and returns true.
 */
private fun copyDeviceMac(context: Context, macAddress: String?): Boolean {
    val mac = macAddress?.takeIf { it.isNotBlank() } ?: return false
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Ring MAC", mac))
    return true
}

/**
 * Each section starts with a divider and pads its content vertically, so consecutive sections read
 * as a list separated by lines.
 */
@Composable
private fun DeviceMenuSection(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        RingDivider()
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = RingSpacing.md, bottom = RingSpacing.md),
        ) {
            content()
        }
    }
}

/**
 * A single menu line with the title on the left and an optional value and a chevron on the right.
 * danger switches the title to the danger color.
 */
@Composable
private fun DeviceMenuRow(
    title: String,
    value: String? = null,
    danger: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val scheme = LocalRingColors.current
    // With no onClick the row gets an empty Modifier, so it has no click handling or ripple,
    // though the chevron is still drawn.
    val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Row(
        Modifier
            .fillMaxWidth()
            .then(clickable)
            .heightIn(min = 34.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = if (danger) scheme.danger else scheme.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The value and its trailing spacer appear only when value is non-null. Rows without a
            // value put the chevron straight against the right edge.
            if (value != null) {
                Text(
                    text = value,
                    modifier = Modifier
                        .clip(RingRadius.sm)
                        .padding(horizontal = RingSpacing.md, vertical = RingSpacing.sm),
                    color = scheme.textTertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.width(RingSpacing.sm))
            }
            SmbChevronRight()
        }
    }
}

/**
 * Modal confirmation for a device action. The title, message, confirm label and confirm color come
 * from the action. Backdrop taps and Cancel call onDismiss, and the confirm button calls
 * onConfirm.
 */
@Composable
private fun DeviceActionConfirmDialog(
    action: DeviceConfirmAction,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val scheme = LocalRingColors.current
    val shakeOffset = remember { Animatable(0f) }

    // Short horizontal shake whenever the dialog opens for an action
    LaunchedEffect(action) {
        // Snapping to 0 first makes a new action's shake start from rest, even if the previous
        // shake was cut off partway.
        shakeOffset.snapTo(0f)
        shakeOffset.animateTo(
            targetValue = 0f,
            animationSpec = keyframes {
                // The offset goes 0 → -10 at 75 ms → 10 at 150 ms → -5 at 225 ms → back to the
                // target 0 at 300 ms. These are pixel values because they feed translationX.
                durationMillis = 300
                -10f at 75
                10f at 150
                -5f at 225
            },
        )
    }

    // Turning off the platform width lets the Box below fill the whole window, so the scrim and
    // its tap-to-dismiss cover the full screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The full-screen scrim acts as the backdrop. Any tap that reaches it dismisses the
        // dialog.
        Box(
            Modifier
                .fillMaxSize()
                .background(scheme.overlayScrim)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // The shake is applied in graphicsLayer, so it only moves the drawn card and does not
            // trigger a new layout on each animation frame.
            Column(
                Modifier
                    .padding(horizontal = 30.dp)
                    .fillMaxWidth()
                    .graphicsLayer { translationX = shakeOffset.value }
                    .clip(RingRadius.md)
                    .background(scheme.surface1)
                    .border(1.dp, scheme.borderWeak, RingRadius.md)
                    // Swallows taps so they don't reach the dismissing backdrop
                    .clickable { }
                    .padding(horizontal = 22.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(action.titleRes),
                    color = scheme.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(RingSpacing.md))
                Text(
                    text = stringResource(action.messageRes),
                    color = scheme.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(RingSpacing.xl))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(RingSpacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        Modifier
                            .weight(1f)
                            .height(42.dp)
                            .clip(RingRadius.pill)
                            .background(scheme.surface2)
                            .border(1.dp, scheme.borderWeak, RingRadius.pill)
                            .clickable(onClick = onDismiss),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.common_cancel),
                            color = scheme.textSecondary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // Danger actions get the danger background and the rest get the accent. The
                    // confirm label is black in both cases.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(42.dp)
                            .clip(RingRadius.pill)
                            .background(if (action.isDanger) scheme.danger else scheme.accent)
                            .clickable(onClick = onConfirm),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(action.confirmTextRes),
                            color = Color.Black,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Picks the buttons by checking in order. When connected, only Disconnect is shown, and it calls
 * toggleConnection. When not connected and no device exists, only Search is shown. When not
 * connected but a device exists, Search and Reconnect appear side by side in equal halves.
 */
@Composable
private fun DeviceConnectionActions(
    isConnected: Boolean,
    canReconnect: Boolean,
    onDisconnect: () -> Unit,
    onSearch: () -> Unit,
    onReconnect: () -> Unit,
) {
    val scheme = LocalRingColors.current
    when {
        isConnected -> DeviceConnectionButton(
            text = stringResource(R.string.device_action_disconnect),
            contentColor = scheme.textSecondary,
            onClick = onDisconnect,
        )
        // This branch is reached only when isConnected is false, because the first branch wins
        // whenever the ring is connected.
        !canReconnect -> DeviceConnectionButton(
            text = stringResource(R.string.device_action_search),
            contentColor = scheme.accent,
            onClick = onSearch,
        )
        else -> Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(RingSpacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            DeviceConnectionButton(
                text = stringResource(R.string.device_action_search),
                contentColor = scheme.accent,
                onClick = onSearch,
                modifier = Modifier.weight(1f),
            )
            DeviceConnectionButton(
                text = stringResource(R.string.device_action_reconnect),
                contentColor = scheme.accent,
                onClick = onReconnect,
                isPrimary = true,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A pill-shaped outlined button with a transparent fill. isPrimary swaps the border to the strong
 * accent color.
 */
@Composable
private fun DeviceConnectionButton(
    text: String,
    contentColor: Color,
    isPrimary: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = LocalRingColors.current
    val borderColor = if (isPrimary) scheme.accentBorderStrong else scheme.borderWeak
    // The caller's modifier comes first, so inside a Row the weight sets the slot size and
    // fillMaxWidth then fills that slot.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RingRadius.pill)
            .background(Color.Transparent)
            .border(1.dp, borderColor, RingRadius.pill)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = contentColor,
            letterSpacing = 0.6.sp,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * A round icon with the accent-soft background behind the ring drawable. The image is fixed at 36
 * dp inside whatever size the caller gives, which is 44 dp in the summary.
 */
@Composable
private fun RingDeviceIcon(modifier: Modifier = Modifier) {
    val scheme = LocalRingColors.current
    Box(
        modifier = modifier
            .clip(RingRadius.pill)
            .background(scheme.accentSoft),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_ring),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
        )
    }
}
