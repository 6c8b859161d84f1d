package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingDataSynchronizer
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.SyncDataType
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes manual syncs so that only one sync per device and data type runs at a time. Different
 * types or devices can run at the same time.
 */
class SyncCoordinator(
    private val dataSynchronizer: RingDataSynchronizer,
) {

    private val singleTypeLocks = mutableMapOf<String, Mutex>()
    private val singleTypeLocksLock = Mutex()

    // ── Manual single-type sync methods ───────────────────────────────
    // Each method returns SyncResult; all but blood oxygen delegate to syncSingleType,
    // which guards the sync with a lock per device and data type.

    suspend fun manualSyncHeartRate(
        deviceId: String,
        writeToDb: suspend (List<BleHeartRateRecord>) -> Unit,
    ): SyncResult {
        // Checks run before any lock is taken. The sport check comes first, and the first non-null
        // result ends the call.
        activeSportSkipResult("manualSyncHeartRate")?.let { return it }
        measuringSkipResult("manualSyncHeartRate")?.let { return it }
        // maxOfOrNull gives the newest record time, e.g. timestamps [100, 250, 180] give 250. An
        // empty list gives null.
        return syncSingleType(deviceId, SyncDataType.HEART_RATE,
            syncBlock = { dataSynchronizer.syncHeartRate() },
            extractDeviceRecordAt = { list -> list.maxOfOrNull { it.timestamp } },
            writeToDb = writeToDb)
    }

    suspend fun manualSyncBloodOxygen(
        _deviceId: String,
        _writeToDb: suspend (List<BleBloodOxygenRecord>) -> Unit,
    ): SyncResult {
        activeSportSkipResult("manualSyncBloodOxygen")?.let { return it }
        measuringSkipResult("manualSyncBloodOxygen")?.let { return it }
        // Blood oxygen is synced via the COMPOSITE stream, so this is a no-op.
        AppLogger.d("SyncCoordinator", "manualSyncBloodOxygen skipped: blood oxygen is synced via COMPOSITE")
        // Reports success with zero records without contacting the device, regardless of the
        // arguments.
        return SyncResult(true, 0, skippedBusy = true)
    }

    suspend fun manualSyncBloodPressure(
        deviceId: String,
        writeToDb: suspend (List<BleBloodPressureRecord>) -> Unit,
    ): SyncResult {
        activeSportSkipResult("manualSyncBloodPressure")?.let { return it }
        measuringSkipResult("manualSyncBloodPressure")?.let { return it }
        return syncSingleType(deviceId, SyncDataType.BLOOD_PRESSURE,
            syncBlock = { dataSynchronizer.syncBloodPressure() },
            extractDeviceRecordAt = { list -> list.maxOfOrNull { it.timestamp } },
            writeToDb = writeToDb)
    }

    suspend fun manualSyncPressure(
        deviceId: String,
        writeToDb: suspend (List<BlePressureRecord>) -> Unit,
    ): SyncResult {
        activeSportSkipResult("manualSyncPressure")?.let { return it }
        measuringSkipResult("manualSyncPressure")?.let { return it }
        return syncSingleType(deviceId, SyncDataType.PRESSURE,
            syncBlock = { dataSynchronizer.syncPressure() },
            extractDeviceRecordAt = { list -> list.maxOfOrNull { it.timestamp } },
            writeToDb = writeToDb)
    }

    suspend fun manualSyncComposite(
        deviceId: String,
        writeToDb: suspend (List<BleCompositeRecord>) -> Unit,
    ): SyncResult {
        activeSportSkipResult("manualSyncComposite")?.let { return it }
        measuringSkipResult("manualSyncComposite")?.let { return it }
        return syncSingleType(deviceId, SyncDataType.COMPOSITE,
            syncBlock = { dataSynchronizer.syncComposite() },
            extractDeviceRecordAt = { list -> list.maxOfOrNull { it.timestamp } },
            writeToDb = writeToDb)
    }

    // ── Single-type sync with per-type mutex ────────────────────────

    private suspend fun <T> syncSingleType(
        deviceId: String,
        dataType: SyncDataType,
        syncBlock: suspend () -> Result<List<T>>,
        extractDeviceRecordAt: (List<T>) -> Long?,
        writeToDb: suspend (List<T>) -> Unit,
    ): SyncResult {
        val lockKey = "${deviceId}_${dataType.key}"
        // The map is shared, so it is guarded by its own mutex. This makes concurrent callers with
        // the same key get the same Mutex. Entries are never removed.
        val lock = singleTypeLocksLock.withLock {
            singleTypeLocks.getOrPut(lockKey) { Mutex() }
        }
        // tryLock makes a second caller return at once instead of waiting for the running sync.
        if (!lock.tryLock()) {
            AppLogger.w("SyncCoordinator", "single sync already in progress: $lockKey, skip")
            return SyncResult(false, 0, "busy", true)
        }
        return try {
            syncSingleTypeRaw(deviceId, dataType, syncBlock, extractDeviceRecordAt, writeToDb)
        } finally {
            lock.unlock()
        }
    }
}
