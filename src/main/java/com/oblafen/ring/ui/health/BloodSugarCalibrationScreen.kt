/*
 * Shows six blood-sugar calibration rows for the signed-in user and the connected ring, and lets
 * each value be changed with a wheel picker. The values are stored per user id and device key:
 * they are read when either changes and written when a value is picked. The device key comes from
 * the live connection state, so nothing loads or saves while no ring is connected. Tapping a row
 * stores its calType in activeCalType, which opens the picker. A pick saves the value, marks the
 * device for sync, updates the on-screen map and queues a cloud upload.
 */
package com.oblafen.ring.ui.health

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.local.entity.CloudOutboxEventType
import com.oblafen.ring.data.remote.dto.BloodSugarCalibrationReq
import com.oblafen.ring.data.user.BsCalibrationPreferences
import com.oblafen.ring.ui.common.BottomWheelPickerDialog
import com.oblafen.ring.ui.common.RingDivider
import com.oblafen.ring.ui.common.RingTopBar
import com.oblafen.ring.ui.common.WheelPickerOption
import com.oblafen.ring.ui.theme.BGMain
import com.oblafen.ring.ui.theme.RingRadius
import com.oblafen.ring.ui.theme.RingSpacing
import com.oblafen.ring.ui.theme.TextPrimary
import com.oblafen.ring.ui.theme.TextTertiary
import com.oblafen.ring.ui.theme.WarningRed
import kotlinx.coroutines.launch

@Composable
fun BloodSugarCalibrationScreen(navController: NavHostController) {
    val context = LocalContext.current
    val pleaseConnectRingText = stringResource(R.string.device_connect_ring_first)
    val app = remember { context.applicationContext as RingApp }
    val user by app.userRepository.currentUser.collectAsStateWithLifecycle(initialValue = null)
    val connectionState by app.bleClient.connectionState.collectAsStateWithLifecycle()
    // Null unless connected. Uses deviceId, or the MAC when deviceId is blank; a null MAC becomes
    // an empty string, which is why later checks use isNullOrBlank rather than a null check.
    val deviceKey = (connectionState as? BleConnectionState.Connected)?.device?.let { it.deviceId.ifBlank { it.mac.orEmpty() } }
    val preferences = remember { BsCalibrationPreferences(context.applicationContext) }
    // Maps calType to mmol/L. After a save it is updated in memory, so the screen never reads the
    // stored values again just to show the change.
    var calibrationValues by remember { mutableStateOf(emptyMap<Int, Float>()) }
    // A non-null value keeps the picker open for that calType; setting it back to null closes the
    // picker.
    var activeCalType by remember { mutableStateOf<Int?>(null) }
    // Picker values are tenths of mmol/L (3.0 .. 20.0)
    val options = remember {
        (30..200).map { value ->
            val displayValue = value / 10f
            // The option value is an integer number of tenths and the label is that value divided
            // by ten. For example, 55 becomes 5.5f and is labelled "5.5", with no unit.
            WheelPickerOption(
                value = value,
                label = formatBloodSugar(displayValue, withUnit = false)
            )
        }
    }

    // Runs again whenever the user id or device key changes, for example when the ring connects or
    // disconnects. If either is missing the map is cleared, so every row shows the not-set text.
    LaunchedEffect(user?.userId, deviceKey) {
        val userId = user?.userId
        calibrationValues = if (userId != null && !deviceKey.isNullOrBlank()) {
            preferences.getAll(userId, deviceKey)
        } else {
            emptyMap()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(BGMain)) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            RingTopBar(
                title = stringResource(R.string.device_menu_blood_sugar_calibration),
                onBack = { navController.popBackStack() },
                horizontalPadding = 0.dp
            )

            Spacer(modifier = Modifier.height(16.dp))

            BLOOD_SUGAR_CAL_ITEMS.forEach { item ->
                val value = calibrationValues[item.calType]
                // The comparison is strict, so 7.8 keeps the normal style, while 7.9 turns red and
                // semi-bold.
                val exceedsAlarm = value != null && value > 7.8f
                BloodSugarSection {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                activeCalType = item.calType
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(stringResource(item.labelRes), color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = value?.let { formatBloodSugar(it, withUnit = true) } ?: stringResource(R.string.calibration_not_set),
                                modifier = Modifier
                                    .clip(RingRadius.sm)
                                    .padding(horizontal = RingSpacing.md, vertical = RingSpacing.sm),
                                color = when {
                                    // Unset values and values at or below the threshold share the
                                    // same colour; only the alarm case differs, in both colour and
                                    // weight.
                                    value == null -> TextTertiary
                                    exceedsAlarm -> WarningRed
                                    else -> TextTertiary
                                },
                                fontSize = 14.sp,
                                fontWeight = if (exceedsAlarm) FontWeight.SemiBold else FontWeight.Medium,
                                textAlign = TextAlign.End
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // The trailing chevron marks the row as tappable.
                            Text("\u203a", color = TextTertiary, fontSize = 18.sp)
                        }
                    }
                }
            }

            Text(
                text = stringResource(R.string.blood_sugar_cal_description),
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
                color = TextTertiary,
                style = MaterialTheme.typography.labelMedium,
                lineHeight = 17.sp
            )

            // Holds only a spacer, so the section's divider closes the list with a line under the
            // last row.
            BloodSugarSection {
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }

    // The picker starts at the stored value or the per-type default, times ten to match the option
    // values. For example, calType 1 with nothing stored gives 6.7, which selects option 67.
    activeCalType?.let { calType ->
        val currentValue = calibrationValues[calType] ?: defaultBloodSugarCalibrationValue(calType)
        BottomWheelPickerDialog(
            options = options,
            selected = (currentValue * 10).toInt(),
            onDismiss = {
                activeCalType = null
            },
            onSelect = { selected ->
                val value = selected / 10f
                val ownerId = user?.userId
                if (ownerId == null || deviceKey.isNullOrBlank()) {
                    // Without a user or a device key nothing is saved; the picker still closes
                    // below.
                    Toast.makeText(context, pleaseConnectRingText, Toast.LENGTH_SHORT).show()
                } else {
                    // The value is persisted before the in-memory map changes, so the screen shows
                    // only values that were saved.
                    preferences.save(ownerId, deviceKey, calType, value)
                    // The pending flag is written before scheduleCurrentPendingSync is called, so
                    // it is already in place when that call runs.
                    preferences.setPendingDeviceSync(ownerId, deviceKey, true)
                    calibrationValues = calibrationValues + (calType to value)
                    app.deviceSettingsSyncCoordinator.scheduleCurrentPendingSync("bs_calibration_changed")
                    // The value is sent as the Float's string form, for example "5.5", stamped
                    // with the current epoch milliseconds.
                    val request = BloodSugarCalibrationReq(bloodSugarMmol = value.toString(), clientUpdatedAt = System.currentTimeMillis())
                    // Launched on the application scope rather than the composition, so the
                    // queueing does not depend on the screen staying open. If
                    // cloudDeviceRepository is null, the call is skipped. The event key combines
                    // the device key and calType, for example "abc/3".
                    app.appScope.launch {
                        app.cloudDeviceRepository?.queueCalibration(CloudOutboxEventType.BLOOD_SUGAR_CALIBRATION, "$deviceKey/$calType", request)
                    }
                }
                activeCalType = null
            }
        )
    }
}

/**
 * Draws a divider above the content, then pads the content vertically by RingSpacing.md.
 */
@Composable
private fun BloodSugarSection(content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        RingDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = RingSpacing.md, bottom = RingSpacing.md)
        ) { content() }
    }
}

/**
 * Rounds to one decimal using the default locale, so some locales show a comma separator. For
 * example, 5.5 with the unit gives "5.5 mmol/L".
 */
private fun formatBloodSugar(value: Float, withUnit: Boolean): String {
    val text = String.format("%.1f", value)
    return if (withUnit) "$text mmol/L" else text
}

/**
 * Going by the row labels, type 0 (fasting) defaults to 5.0, the after-meal types 1, 3 and 5
 * default to 6.7, and the remaining before-meal types default to 5.5.
 */
private fun defaultBloodSugarCalibrationValue(calType: Int): Float = when (calType) {
    0 -> 5.0f
    1, 3, 5 -> 6.7f
    else -> 5.5f
}

/**
 * Rows are drawn in this list's order. Each calType is the map key, the storage key and the suffix
 * of the cloud event key.
 */
private val BLOOD_SUGAR_CAL_ITEMS = listOf(
    BloodSugarCalItem(0, R.string.blood_sugar_cal_fasting),
    BloodSugarCalItem(1, R.string.blood_sugar_cal_after_breakfast),
    BloodSugarCalItem(2, R.string.blood_sugar_cal_before_lunch),
    BloodSugarCalItem(3, R.string.blood_sugar_cal_after_lunch),
    BloodSugarCalItem(4, R.string.blood_sugar_cal_before_dinner),
    BloodSugarCalItem(5, R.string.blood_sugar_cal_after_dinner)
)
