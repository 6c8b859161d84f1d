/*
 * Shows the ring's health settings and saves every change as soon as it is made. Goals, measuring
 * interval, wrist side and auto-measure are read from HealthSettingsPreferences once. Each edit
 * writes all five back through persistHealthSettings, which also flags a pending device sync and
 * queues a cloud update. Blood pressure, blood lipid and uric acid calibrations belong to the
 * current user plus the connected ring, so they load in a LaunchedEffect keyed on both ids and
 * need both to save. The activePicker value decides which single bottom picker dialog, if any, is
 * open.
 */
package com.oblafen.ring.ui.settings

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.local.entity.CloudOutboxEventType
import com.oblafen.ring.data.remote.dto.BloodPressureCalibrationReq
import com.oblafen.ring.data.user.BpCalibrationPreferences
import com.oblafen.ring.data.user.HealthSettingsPreferences
import com.oblafen.ring.data.user.SpotMetricCalibrationPreferences
import com.oblafen.ring.ui.common.BottomDualWheelPickerDialog
import com.oblafen.ring.ui.common.BottomWheelPickerDialog
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.WheelPickerOption
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.DividerThick
import com.oblafen.ring.ui.theme.LocalRingColors
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing
import com.oblafen.ring.ui.theme.Surface2
import com.oblafen.ring.ui.theme.TextPrimary
import com.oblafen.ring.ui.theme.TextTertiary
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flowOf

@Composable
fun HealthSettingsScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Resolved here because stringResource only works during composition, while
    // persistBloodPressure runs later from a dialog callback.
    val pleaseConnectRingText = stringResource(R.string.device_connect_ring_first)
    // The cast and the preference objects below are kept across recompositions by remember, so
    // they are built once per entry into composition.
    val app = remember { context.applicationContext as RingApp }
    val preferences = remember { HealthSettingsPreferences(context.applicationContext) }
    val bpCalibrationPreferences = remember { BpCalibrationPreferences(context.applicationContext) }
    val spotMetricCalibrationPreferences = remember { SpotMetricCalibrationPreferences(context.applicationContext) }
    val coroutineScope = rememberCoroutineScope()
    // Null until the repository emits, so every user-scoped action below must cope with a missing
    // user.
    val currentUser by app.userRepository.currentUser.collectAsStateWithLifecycle(initialValue = null)
    val connectionState by app.bleClient.connectionState.collectAsStateWithLifecycle()
    // Null unless a ring is connected; a blank deviceId falls back to the mac. The saving paths
    // below reject null or blank ids with isNullOrBlank.
    val currentDeviceId = (connectionState as? BleConnectionState.Connected)
        ?.device
        ?.let { it.deviceId.ifBlank { it.mac }.orEmpty() }
    // The goal and interval are held as display strings (a number followed by a unit suffix) and
    // turned back into numbers by the parse helpers. They are read from preferences only on the
    // first composition.
    var stepGoal by remember { mutableStateOf(preferences.getStepGoal()) }
    var sleepGoal by remember { mutableStateOf(preferences.getSleepGoal()) }
    var autoMeasureEnabled by remember { mutableStateOf(preferences.isAutoMeasureEnabled()) }
    var measureInterval by remember { mutableStateOf(preferences.getMeasureInterval()) }
    var wristLeft by remember { mutableStateOf(preferences.isWristLeft()) }
    // Placeholder 120/80 until the LaunchedEffect loads a stored calibration; hasBpCalibration
    // decides whether these numbers are shown at all.
    var sbp by remember { mutableStateOf(120) }
    var dbp by remember { mutableStateOf(80) }
    var hasBpCalibration by remember { mutableStateOf(false) }
    // Kept as MutableState objects, not only delegated variables, so the holders themselves can be
    // handed to the suspend save helpers below.
    val bloodLipidState = remember { mutableStateOf<Float?>(null) }
    var bloodLipid by bloodLipidState
    val uricAcidState = remember { mutableStateOf<Int?>(null) }
    var uricAcid by uricAcidState
    var activePicker by remember { mutableStateOf<HealthSettingPicker?>(null) }
    // Keyed on the device id, so a different ring gets a new flow. With no ring, an empty map
    // hides both spot-metric rows.
    val capabilities by remember(currentDeviceId) {
        currentDeviceId
            ?.let(app.deviceCapabilityRepository::observeCapabilities)
            ?: flowOf(emptyMap())
    }.collectAsStateWithLifecycle(initialValue = emptyMap())
    // A row appears only for an explicit SUPPORTED entry; a missing key or any other state hides
    // it.
    val showBloodLipid = capabilities[CapabilityFunction.BLOOD_LIPID] == CapabilityState.SUPPORTED
    val showUricAcid = capabilities[CapabilityFunction.URIC_ACID] == CapabilityState.SUPPORTED

    // 30, 40, 50 and 60 match the 30..60 clamp in parseIntervalMinutes.
    val measureIntervalOptions = remember { listOf(30, 40, 50, 60).map { WheelPickerOption(it, it.toString()) } }
    // 30 options from 1000 to 30000, matching the clamp in parseStepGoal.
    val stepGoalOptions = remember { (1_000..30_000 step 1_000).map { WheelPickerOption(it, it.toString()) } }
    val sleepGoalOptions = remember { (5..10).map { WheelPickerOption(it, it.toString()) } }
    val sbpOptions = remember { (70..230).map { WheelPickerOption(it, it.toString()) } }
    val dbpOptions = remember { (40..150).map { WheelPickerOption(it, it.toString()) } }
    // Blood lipid picker values are tenths of mmol/L.
    val bloodLipidOptions = remember { (10..95).map { WheelPickerOption(it, (it / 10.0).toString()) } }
    val uricAcidOptions = remember { (90..1000).map { WheelPickerOption(it, it.toString()) } }

    // Re-runs whenever the user or connected ring changes. With either missing, all calibration
    // displays reset: the blood pressure row shows not set and the pickers fall back to 120/80.
    LaunchedEffect(currentUser?.userId, currentDeviceId) {
        val userId = currentUser?.userId
        val deviceId = currentDeviceId
        // The stored calibration is a pair, with systolic first and diastolic second.
        val calibration = if (userId != null && !deviceId.isNullOrBlank()) {
            bpCalibrationPreferences.get(userId, deviceId)
        } else {
            null
        }
        hasBpCalibration = calibration != null
        sbp = calibration?.first ?: 120
        dbp = calibration?.second ?: 80
        bloodLipid = if (userId != null && !deviceId.isNullOrBlank()) {
            spotMetricCalibrationPreferences.bloodLipid(userId, deviceId)
        } else {
            null
        }
        uricAcid = if (userId != null && !deviceId.isNullOrBlank()) {
            spotMetricCalibrationPreferences.uricAcid(userId, deviceId)
        } else {
            null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BGMain)
            .padding(horizontal = 22.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        RingTopBar(
            title = stringResource(R.string.device_menu_health_settings),
            onBack = { navController.popBackStack() },
            horizontalPadding = 0.dp,
        )
        Spacer(modifier = Modifier.height(16.dp))

        HealthSettingSection {
            // The new switch value is passed straight in; the other four settings are the current
            // state values, since save rewrites all five.
            AutoMeasureRow(
                checked = autoMeasureEnabled,
                onCheckedChange = {
                    autoMeasureEnabled = it
                    persistHealthSettings(
                preferences,
                        app,
                stepGoal,
                sleepGoal,
                measureInterval,
                wristLeft,
                        it,
                reason = "auto_measure_changed",
            )
                },
            )
        }

        HealthSettingSection {
            // The value is parsed back out of the stored string, so an unreadable string shows the
            // 30-minute default.
            HealthSettingRow(
                title = stringResource(R.string.health_settings_interval),
                value = stringResource(
                    R.string.health_settings_interval_value,
                    parseIntervalMinutes(measureInterval),
                ),
                onClick = { activePicker = HealthSettingPicker.Interval },
            )
        }

        if (showBloodLipid) {
            HealthSettingSection {
                HealthSettingRow(
                    title = stringResource(R.string.health_settings_blood_lipid_calibration),
                    value = bloodLipid?.let { String.format("%.1f mmol/L", it) } ?: stringResource(R.string.calibration_not_set),
                    onClick = { activePicker = HealthSettingPicker.BloodLipid },
                )
            }
        }

        if (showUricAcid) {
            HealthSettingSection {
                HealthSettingRow(
                    title = stringResource(R.string.health_settings_uric_acid_calibration),
                    value = uricAcid?.let { "$it \u03bcmol/L" } ?: stringResource(R.string.calibration_not_set),
                    onClick = { activePicker = HealthSettingPicker.UricAcid },
                )
            }
        }

        HealthSettingSection {
            HealthSettingRow(
                title = stringResource(R.string.health_settings_step_goal),
                value = stringResource(R.string.health_settings_step_goal_value, parseStepGoal(stepGoal)),
                onClick = { activePicker = HealthSettingPicker.StepGoal },
            )
        }

        HealthSettingSection {
            HealthSettingRow(
                title = stringResource(R.string.health_settings_sleep_goal),
                value = stringResource(R.string.health_settings_sleep_goal_value, parseSleepGoal(sleepGoal)),
                onClick = { activePicker = HealthSettingPicker.SleepGoal },
            )
        }

        HealthSettingSection {
            HealthSettingRow(
                title = stringResource(R.string.health_settings_bp_calibration),
                value = if (hasBpCalibration) "$sbp/$dbp" else stringResource(R.string.calibration_not_set),
                onClick = { activePicker = HealthSettingPicker.BloodPressure },
            )
        }

        HealthSettingSection {
            WristRow(
                wristLeft = wristLeft,
                onChange = {
                    wristLeft = it
                    persistHealthSettings(
                preferences,
                        app,
                stepGoal,
                sleepGoal,
                measureInterval,
                        it,
                autoMeasureEnabled,
                reason = "wrist_changed",
            )
                },
            )
        }

        Text(
            text = stringResource(R.string.health_settings_bp_description),
            color = TextTertiary,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )

        Spacer(modifier = Modifier.height(24.dp))
    }

    // Only one dialog can be open, and every branch closes it by resetting activePicker to null on
    // dismiss or selection.
    when (activePicker) {
        HealthSettingPicker.Interval -> BottomWheelPickerDialog(
            options = measureIntervalOptions,
            selected = parseIntervalMinutes(measureInterval),
            onDismiss = { activePicker = null },
            onSelect = { value ->
                measureInterval = "$value 分钟"
                persistHealthSettings(
                    preferences,
                    app,
                    stepGoal,
                    sleepGoal,
                    measureInterval,
                    wristLeft,
                    autoMeasureEnabled,
                    reason = "measure_interval_changed",
                )
                activePicker = null
            },
        )
        HealthSettingPicker.StepGoal -> BottomWheelPickerDialog(
            options = stepGoalOptions,
            selected = parseStepGoal(stepGoal),
            onDismiss = { activePicker = null },
            onSelect = { value ->
                stepGoal = "$value 步"
                persistHealthSettings(
                    preferences,
                    app,
                    stepGoal,
                    sleepGoal,
                    measureInterval,
                    wristLeft,
                    autoMeasureEnabled,
                    reason = "step_goal_changed",
                )
                activePicker = null
            },
        )
        HealthSettingPicker.SleepGoal -> BottomWheelPickerDialog(
            options = sleepGoalOptions,
            selected = parseSleepGoal(sleepGoal),
            onDismiss = { activePicker = null },
            onSelect = { value ->
                sleepGoal = "$value h"
                persistHealthSettings(
                    preferences,
                    app,
                    stepGoal,
                    sleepGoal,
                    measureInterval,
                    wristLeft,
                    autoMeasureEnabled,
                    reason = "sleep_goal_changed",
                )
                activePicker = null
            },
        )
        HealthSettingPicker.BloodPressure -> BottomDualWheelPickerDialog(
            leftTitle = stringResource(R.string.health_settings_bp_systolic),
            rightTitle = stringResource(R.string.health_settings_bp_diastolic),
            leftOptions = sbpOptions,
            rightOptions = dbpOptions,
            leftSelectedValue = sbp,
            rightSelectedValue = dbp,
            onDismiss = { activePicker = null },
            onConfirm = { nextSbp, nextDbp ->
                sbp = nextSbp
                dbp = nextDbp
                persistBloodPressure(
                    currentDeviceId = currentDeviceId,
                    context = context,
                    pleaseConnectRingText = pleaseConnectRingText,
                    preferences = bpCalibrationPreferences,
                    app = app,
                    userId = currentUser?.userId,
                    sbp = nextSbp,
                    dbp = nextDbp,
                    onCalibrated = { hasBpCalibration = true },
                )
                activePicker = null
            },
        )
        HealthSettingPicker.BloodLipid -> BottomWheelPickerDialog(
            options = bloodLipidOptions,
            selected = (bloodLipid ?: 5.0f).times(10).toInt(),
            onDismiss = { activePicker = null },
            onSelect = { tenths ->
                val userId = currentUser?.userId
                val deviceId = currentDeviceId
                if (userId != null && !deviceId.isNullOrBlank()) {
                    // The ring is calibrated first; the value is stored and shown only when it
                    // accepts. With no user or device the choice is dropped without a message, and
                    // the picker still closes.
                    coroutineScope.launch {
                        saveBloodLipidCalibration(tenths, app, spotMetricCalibrationPreferences, userId, deviceId, bloodLipidState)
                    }
                }
                activePicker = null
            },
        )
        // The same flow as blood lipid: the value is saved only with both a user and a non-blank
        // device id, otherwise it is dropped without a message.
        HealthSettingPicker.UricAcid -> BottomWheelPickerDialog(
            options = uricAcidOptions,
            selected = uricAcid ?: 200,
            onDismiss = { activePicker = null },
            onSelect = { value ->
                val userId = currentUser?.userId
                val deviceId = currentDeviceId
                if (userId != null && !deviceId.isNullOrBlank()) {
                    coroutineScope.launch {
                        // The state holder is passed so the helper can set the displayed value
                        // once it finishes; the dialog has already closed by then.
                        saveUricAcidCalibration(app, value, spotMetricCalibrationPreferences, userId, deviceId, uricAcidState)
                    }
                }
                activePicker = null
            },
        )
        null -> Unit
    }
}

/**
 * Draws a divider above each section and pads its content vertically, so the sections stack as a
 * divided list.
 */
@Composable
private fun HealthSettingSection(content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        RingDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = RingSpacing.md),
        ) {
            content()
        }
    }
}

/**
 * Stateless: the switch shows checked and reports taps to the caller, which owns the state and the
 * saving.
 */
@Composable
private fun AutoMeasureRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = stringResource(R.string.health_settings_monitor),
            color = TextPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Scaled to 82% to shrink the switch; scale does not change the space it takes in layout.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.scale(0.82f),
        )
    }
}

/**
 * The whole row is the click target; the value and the trailing chevron sit together on the right.
 */
@Composable
private fun HealthSettingRow(
    title: String,
    value: String,
    onClick: () -> Unit,
) {
    val colors = LocalRingColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = title,
            color = TextPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = value,
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(RingRadius.sm)
                    .padding(horizontal = RingSpacing.md, vertical = RingSpacing.sm),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "›",
                color = colors.textTertiary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * A two-segment toggle. Left reports true and right reports false, and the two selected flags are
 * complements, so exactly one segment is highlighted.
 */
@Composable
private fun WristRow(
    wristLeft: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = stringResource(R.string.health_settings_wrist),
            color = TextPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            modifier = Modifier
                .clip(RingRadius.pill)
                .background(Surface2)
                .border(1.dp, DividerThick, RingRadius.pill)
                .padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            WristSegment(
                text = stringResource(R.string.health_settings_wrist_left),
                selected = wristLeft,
                onClick = { onChange(true) },
            )
            WristSegment(
                text = stringResource(R.string.health_settings_wrist_right),
                selected = !wristLeft,
                onClick = { onChange(false) },
            )
        }
    }
}

/**
 * A selected segment gets the soft accent background and accent text; an unselected one is
 * transparent with secondary text.
 */
@Composable
private fun WristSegment(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalRingColors.current
    Box(
        modifier = Modifier
            .clip(RingRadius.pill)
            .background(if (selected) colors.accentSoft else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) colors.accent else colors.textSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Writes all five settings in one call, so callers must pass the current value of every field, not
 * only the one that changed. The pending device-sync flag is set before the coordinator is asked
 * to sync, and the cloud update runs on appScope so it outlives this screen.
 */
internal fun persistHealthSettings(
    preferences: HealthSettingsPreferences,
    app: RingApp,
    stepGoal: String,
    sleepGoal: String,
    measureInterval: String,
    wristLeft: Boolean,
    autoMeasureEnabled: Boolean,
    reason: String,
) {
    preferences.save(
        stepGoal = stepGoal,
        sleepGoal = sleepGoal,
        measureInterval = measureInterval,
        wristLeft = wristLeft,
        autoMeasureEnabled = autoMeasureEnabled,
    )
    // Marks the saved values as not yet sent to the ring.
    preferences.isPendingDeviceSync = true
    // The reason string only labels the sync request, e.g. "wrist_changed".
    app.deviceSettingsSyncCoordinator.scheduleCurrentPendingSync(reason)
    // Queued for the cloud upload under the auto-connect ring's server id, if it has one.
    app.appScope.launch {
        // With no signed-in user nothing is queued for the cloud, although the local save and
        // device sync above have already happened.
        val user = app.userRepository.getCurrentUser() ?: return@launch
        val serverDeviceId = app.deviceRepository.getAutoConnectTarget(user.userId)?.serverDeviceId
        // serverDeviceId may be null when there is no auto-connect target or it has no server id.
        // A null cloudProfileRepository skips the queueing entirely.
        app.cloudProfileRepository?.run { queueHealthSettingsUpdate(healthSettingsUpdate(serverDeviceId, System.currentTimeMillis())) }
    }
}

/**
 * Saves a blood pressure calibration for the given user and device, or shows a toast and does
 * nothing when either is missing. Unlike persistHealthSettings, the cloud queue is keyed by the
 * connected ring's local id (deviceId or mac).
 */
private fun persistBloodPressure(
    currentDeviceId: String?,
    context: Context,
    pleaseConnectRingText: String,
    preferences: BpCalibrationPreferences,
    app: RingApp,
    userId: Long?,
    sbp: Int,
    dbp: Int,
    onCalibrated: () -> Unit,
) {
    val deviceId = currentDeviceId
    if (userId == null || deviceId.isNullOrBlank()) {
        // A null user and a blank device id both produce the same "connect your ring first"
        // message.
        Toast.makeText(context, pleaseConnectRingText, Toast.LENGTH_SHORT).show()
        return
    }
    preferences.save(userId, deviceId, sbp, dbp)
    preferences.setPendingDeviceSync(userId, deviceId, true)
    // The caller's flag flips only after the calibration and its pending-sync flag are stored.
    onCalibrated()
    app.deviceSettingsSyncCoordinator.scheduleCurrentPendingSync("bp_calibration_changed")
    // The request is stamped with the current time as clientUpdatedAt; the values are widened to
    // Long.
    val request = BloodPressureCalibrationReq(sbp.toLong(), dbp.toLong(), clientUpdatedAt = System.currentTimeMillis())
    // Launched on appScope so the upload is queued even if the screen closes; skipped when
    // cloudDeviceRepository is null.
    app.appScope.launch { app.cloudDeviceRepository?.queueCalibration(CloudOutboxEventType.BP_CALIBRATION, deviceId, request) }
}

/**
 * Keeps only the digits and clamps them, e.g. "40" plus suffix becomes 40 and "100" becomes 60. No
 * digits, or too many to fit an Int, gives 30.
 */
private fun parseIntervalMinutes(value: String): Int {
    return value.replace(Regex("[^0-9]"), "").toIntOrNull()?.coerceIn(30, 60) ?: 30
}

/**
 * "12000" plus suffix becomes 12000 and "500" is raised to 1000. Text with no digits falls back to
 * 10000.
 */
private fun parseStepGoal(value: String): Int {
    return value.replace(Regex("[^0-9]"), "").toIntOrNull()?.coerceIn(1_000, 30_000) ?: 10_000
}

/**
 * All non-digits are dropped, so "7.5 h" becomes 75 and is clamped to 10. "7 h" becomes 7, and an
 * empty string gives 8.
 */
private fun parseSleepGoal(value: String): Int {
    return value.replace(Regex("[^0-9]"), "").toIntOrNull()?.coerceIn(5, 10) ?: 8
}
