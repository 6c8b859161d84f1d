package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.data.local.dao.DataSyncRecordDao
import com.oblafen.ring.data.local.entity.DataSyncRecordEntity
import com.oblafen.ring.domain.repository.DeviceCapabilityRepository
import kotlinx.coroutines.flow.StateFlow

class SyncCoordinator(
    private val syncRecordDao: DataSyncRecordDao,
    private val capabilityRepository: DeviceCapabilityRepository,
    private val connectionState: StateFlow<BleConnectionState>
) {
    private suspend fun shouldAutoSyncTypeWithReason(
        deviceId: String,
        dataType: SyncDataType,
        capabilitySnapshot: Map<CapabilityFunction, CapabilityState>? = null
    ): Pair<Boolean, String> {
        // Raw sport data is never auto-synced, and this is checked before any capability lookup.
        if (dataType == SyncDataType.SPORT_RAW) return false to "sport_raw_not_supported"
        val policy = SyncPolicies.get(dataType)
        val requiredFunction = policy.requiresCapability
        if (requiredFunction != null) {
            // A caller-supplied snapshot is reused, which avoids one repository load per data type
            // in a batch.
            val snapshot = capabilitySnapshot
                ?: loadCapabilitySnapshotForSync(deviceId, "shouldAutoSyncType:${dataType.key}")
            // A snapshot that failed to load blocks the sync just like an unsupported capability
            // does.
            if (snapshot == null || !isSupported(snapshot, requiredFunction)) {
                return false to if (snapshot == null) {
                    "capability_snapshot_unavailable(${requiredFunction.key})"
                } else {
                    "capability_not_supported(${requiredFunction.key}=${snapshot[requiredFunction]})"
                }
            }
        }
        
        val record = syncRecordDao.get(deviceId, dataType.key)
        val now = System.currentTimeMillis()
        
        val lastSuccessAt = record?.let { validThrottleSuccessAt(it) }
        
        if (lastSuccessAt == null) return true to ""
        val elapsed = now - lastSuccessAt
        // The comparison is strict, so with a 60000 ms interval an elapsed time of exactly 60000
        // ms is still throttled.
        return if (elapsed > policy.autoSyncIntervalMs) {
            true to ""
        } else {
            false to "throttled(${elapsed}ms < ${policy.autoSyncIntervalMs}ms)"
        }
    }

    private suspend fun loadCapabilitySnapshotForSync(
        deviceId: String,
        reason: String
    ): Map<CapabilityFunction, CapabilityState>? {
        // Any failure becomes null, so the caller reports the snapshot as unavailable instead of
        // propagating the exception.
        return try {
            capabilityRepository.loadOrDetect(deviceId).also { snapshot ->
                AppLogger.d(
                    TAG,
                    "$reason capability snapshot: device=${AppLogger.maskMac(deviceId)}, " +
                            "supported=${snapshot.values.count { it == CapabilityState.SUPPORTED }}, " +
                            "unsupported=${snapshot.values.count { it == CapabilityState.UNSUPPORTED }}, " +
                            "unknown=${snapshot.values.count { it == CapabilityState.UNKNOWN }}"
                )
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "$reason capability snapshot failed, device=${AppLogger.maskMac(deviceId)}", e)
            null
        }
    }

    private fun isSupported(
        snapshot: Map<CapabilityFunction, CapabilityState>,
        function: CapabilityFunction
    ): Boolean = snapshot[function] == CapabilityState.SUPPORTED

    private fun isConnectedToDevice(deviceId: String): Boolean {
        // Any state other than Connected means no device is connected.
        val connected = connectionState.value as? BleConnectionState.Connected ?: return false
        // Fall back to the MAC address when the connected device has no device id.
        val connectedDeviceId = connected.device.deviceId.ifBlank { connected.device.mac ?: "" }
        return connectedDeviceId.equals(deviceId, ignoreCase = true)
    }

    private fun disconnectedSkipResult(): SyncResult {
        return SyncResult(
            success = false,
            recordCount = 0,
            error = "device_disconnected",
            skipped = true
        )
    }

    private fun validThrottleSuccessAt(record: DataSyncRecordEntity): Long? {
        // A failed run or one that returned no records is not treated as a success, so it never
        // throttles and the next call syncs right away.
        if (record.lastError != null || record.lastRecordCount <= 0) return null
        return record.lastSuccessAt
    }

    private fun formatSyncResultForLog(result: SyncResult): String {
        val status = when {
            result.skipped -> "skipped"
            result.success -> "success"
            else -> "fail"
        }
        val reason = result.error?.takeIf { it.isNotBlank() }?.let { ", reason=$it" } ?: ""
        return "status=$status, records=${result.recordCount}$reason"
    }

    private fun formatSyncResultsForLog(results: Map<SyncDataType, SyncResult>): String {
        // A skipped result is counted only as skipped, even if its success flag is set.
        val success = results.values.count { it.success && !it.skipped }
        val skipped = results.values.count { it.skipped }
        val failed = results.values.count { !it.success && !it.skipped }
        return "success=$success, skipped=$skipped, failed=$failed, records=${results.values.sumOf { it.recordCount }}"
    }

    companion object {
        private const val TAG = "SyncCoordinator"
    }
}
