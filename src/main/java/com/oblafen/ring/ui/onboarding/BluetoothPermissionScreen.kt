/*
 * Onboarding step that obtains the Bluetooth scan and connect permissions (requested only on
 * Android 12 and later) and checks that the Bluetooth adapter is on before the user may continue
 * through onComplete. Two remembered flags, permissionGranted and bluetoothState, drive both the
 * button's label and its action. That button moves through three stages: request permissions, open
 * the system Bluetooth settings, then proceed. refreshBluetoothState updates the flags on first
 * composition, after a granted permission result, and on every lifecycle resume, so changes made
 * in system settings appear when the user returns. A first-frame timing is also logged.
 */
package com.oblafen.ring.ui.onboarding

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.oblafen.ring.R
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius

@Composable
fun BluetoothPermissionScreen(
    showBack: Boolean = false,
    onBack: () -> Unit = {},
    onComplete: () -> Unit
) {
    val scheme = LocalRingColors.current
    // remember keeps this value across recompositions, so the logged cost counts from the first
    // composition rather than from a later one.
    val mountStart = remember { SystemClock.elapsedRealtime() }
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        // withFrameNanos suspends until the next frame, so a mount at 1000 ms and a frame at 1045
        // ms logs cost=45ms.
        withFrameNanos {
            val cost = SystemClock.elapsedRealtime() - mountStart
            AppLogger.i("Onboarding", "PERF Bluetooth first frame cost=${cost}ms")
        }
    }
    val bluetoothState = remember { mutableStateOf(false) }
    val permissionGranted = remember { mutableStateOf(false) }
    // Before Android 12 the array is empty, and hasBluetoothPermissions then returns true because
    // all on an empty array is true, so older devices go straight to the Bluetooth-enabled check.
    val permissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            emptyArray()
        }
    }
    // Initial sync of both flags; until it runs, both are false and the button shows the authorize
    // label.
    LaunchedEffect(Unit) {
        refreshBluetoothState(context, permissions, bluetoothState, permissionGranted)
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val allGranted = result.values.all { it }
        // If any entry is denied, the flag stays false and nothing else happens, so the button
        // keeps offering authorization.
        permissionGranted.value = allGranted
        if (allGranted) {
            // Re-reads both flags from the system, so permissionGranted reflects the real grant
            // state and not only the dialog result.
            refreshBluetoothState(context, permissions, bluetoothState, permissionGranted)
            // With permissions granted, the user either proceeds at once or is sent to settings to
            // turn Bluetooth on, matching the button's later branches.
            if (bluetoothState.value) {
                onComplete()
            } else {
                openBluetoothSettings(context)
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered again if the owner changes, and
    // removed in onDispose so it does not outlive the screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Fires when the user returns from the settings screen or the permission dialog;
                // coming back with Bluetooth on only switches the flag and the label to Next and
                // does not call onComplete.
                refreshBluetoothState(context, permissions, bluetoothState, permissionGranted)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.bgDeep)
    ) {
        Spacer(modifier = Modifier.statusBarsPadding())
        RingTopBar(
            title = stringResource(R.string.onboarding_bluetooth_permission_title),
            onBack = onBack,
            showBack = showBack,
            tint = scheme.textPrimary
        )
        // weight(1f) gives this block all the height left between the top bar and the bottom
        // button column, which centers the illustration vertically.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Outer 120 dp circle with a radial glow; the gradient radius is given in pixels, not
            // dp, so how far the glow reaches changes with screen density.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            listOf(scheme.accent.copy(alpha = 0.22f), Color.Transparent),
                            radius = 120f
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .background(scheme.bgDeep)
                        .border(2.dp, scheme.accent, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        stringResource(R.string.onboarding_bluetooth_label),
                        color = scheme.accent,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.onboarding_bluetooth_enable_title),
                color = scheme.textPrimary,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.onboarding_bluetooth_permission_desc),
                modifier = Modifier.padding(horizontal = 40.dp),
                color = scheme.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // onClick and the label below check the same conditions in the same order, permission
            // first and then Bluetooth, so each label names the action a tap performs.
            Button(
                onClick = {
                    if (!permissionGranted.value) {
                        permissionLauncher.launch(permissions)
                    } else if (bluetoothState.value) {
                        onComplete()
                    } else {
                        openBluetoothSettings(context)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RingRadius.lg,
                colors = ButtonDefaults.buttonColors(
                    containerColor = scheme.accent,
                    contentColor = scheme.bgDeep
                )
            ) {
                val buttonText = when {
                    !permissionGranted.value -> stringResource(R.string.onboarding_bluetooth_authorize)
                    !bluetoothState.value -> stringResource(R.string.onboarding_bluetooth_go_settings)
                    else -> stringResource(R.string.common_next)
                }
                Text(buttonText, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * Sets both flags from live system queries; the first-composition effect, the launcher callback
 * and the lifecycle observer all call this and share these two state holders.
 */
private fun refreshBluetoothState(
    context: Context,
    permissions: Array<String>,
    bluetoothState: MutableState<Boolean>,
    permissionGranted: MutableState<Boolean>
) {
    bluetoothState.value = checkBluetoothEnabled(context)
    permissionGranted.value = hasBluetoothPermissions(context, permissions)
}

private fun checkBluetoothEnabled(context: Context): Boolean {
    // The safe cast and the null-safe chain make a missing service or a device without an adapter
    // read as disabled instead of throwing.
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter?.isEnabled == true
}

private fun hasBluetoothPermissions(context: Context, permissions: Array<String>): Boolean {
    // True only if every requested permission is granted; an empty array gives true.
    return permissions.all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}

private fun openBluetoothSettings(context: Context) {
    // Opens the system Bluetooth settings screen; the resume observer picks up any change made
    // there.
    val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
    context.startActivity(intent)
}
