package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.SyncDataType
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Manual sync entry point that runs every data type for one device, guarded by a per-device
// lock, with skip checks, progress callbacks and timing logs.
class SyncCoordinator {

    // Per-deviceId mutex: only one syncAll can run at a time for a given device. A Mutex
    // protects the map itself so that two syncAll calls arriving together get the same lock.
    private val syncAllLocks = mutableMapOf<String, Mutex>()
    private val syncAllLocksLock = Mutex()

    /** One-shot sync for a manual trigger. Each type is still subject to canManualSync throttling. */
    suspend fun manualSyncAll(
        deviceId: String,
        writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
        priorityTypes: Set<SyncDataType>,
        onPriorityFinished: suspend (Map<SyncDataType, SyncResult>) -> Unit
    ): Map<SyncDataType, SyncResult> {
        // Both checks return before the lock is taken, so the finally block never runs for them.
        activeSportSkipResults("manualSyncAll")?.let { return it }
        measuringSkipResults("manualSyncAll")?.let { return it }
        // syncAllLocks map itself is protected by syncAllLocksLock mutex
        val mutex = syncAllLocksLock.withLock {
            syncAllLocks.getOrPut(deviceId) { Mutex() }
        }
        // tryLock does not wait, so a concurrent call for the same device returns an empty map at
        // once rather than queuing behind the running sync.
        if (!mutex.tryLock()) {
            AppLogger.w("SyncCoordinator", "syncAll already in progress for device=$deviceId, skip")
            return emptyMap()
        }
        val syncAllStart = System.currentTimeMillis()
        AppLogger.i("SyncCoordinator", "==== manualSyncAll START ====")
        try {
            _isSyncing.value = true
            // Check if any priority types are home screen data types
            val hasHomeScreenTypes = priorityTypes.any { it in homeDataTypes }
            if (hasHomeScreenTypes) {
                _homeDataSyncing.value = true
            }
            val results = mutableMapOf<SyncDataType, SyncResult>()
            val capabilityStates = loadCapabilitySnapshotForSync(deviceId, "manualSyncAll")
            var priorityFired = false

            // Fires at most once. With an empty priorityTypes, all{} is true, so it fires after
            // the first recorded type.
            suspend fun notifyPriorityIfReady(force: Boolean = false) {
                if (priorityFired) return
                val priorityDone = priorityTypes.all { it in results }
                if (!force && !priorityDone) return
                priorityFired = true
                // Passes a copy, so later results added by the loop do not show up in the map the
                // callback received.
                onPriorityFinished(results.toMap())
            }

            for (type in syncAllTypes) {
                val t0 = System.currentTimeMillis()
                if (!isConnectedToDevice(deviceId)) {
                    AppLogger.d(
                        "SyncCoordinator",
                        "manualSyncAll stop before ${type.key}: device not connected, state=${connectionState.value}"
                    )
                    results[type] = disconnectedSkipResult()
                    notifyPriorityIfReady()
                    // Later types get no entry at all, unlike the skipped ones below.
                    break
                }
                val requiredCapability = SyncPolicies.get(type).requiresCapability
                // A missing snapshot skips only types that need a capability. Types with no
                // requirement still sync.
                if (requiredCapability != null && (capabilityStates == null || !capabilityStates.isSupported(requiredCapability))) {
                    val reason = if (capabilityStates == null) {
                        "capability snapshot unavailable"
                    } else {
                        "capability not supported (${requiredCapability.key}=${capabilityStates[requiredCapability]})"
                    }
                    AppLogger.d(
                        "SyncCoordinator",
                        "skip ${type.key}: $reason (${System.currentTimeMillis() - t0}ms)"
                    )
                    results[type] = SyncResult(success = false, recordCount = 0, skipReason = reason, skipped = true)
                    notifyPriorityIfReady()
                    continue
                }
                // Per-type manual sync throttle
                if (!canManualSync(deviceId, type)) {
                    AppLogger.d("SyncCoordinator", "skip ${type.key}: throttled (${System.currentTimeMillis() - t0}ms)")
                    results[type] = SyncResult(success = false, recordCount = 0, skipReason = "throttled", skipped = true)
                    notifyPriorityIfReady()
                    continue
                }
                val r = syncAllByType(deviceId, type, writeEachTypeToDb)
                AppLogger.d("SyncCoordinator", "manualSyncAll ${type.key}: ${System.currentTimeMillis() - t0}ms, ${formatSyncResultForLog(r)}")
                results[type] = r
                notifyPriorityIfReady()
            }
            // Forced so the callback still runs once when a disconnect break leaves priority types
            // unrecorded. It does nothing if it already fired.
            notifyPriorityIfReady(force = true)
            return results
        } finally {
            // Precondition/skip paths exit before setting sync state; only reset when we actually ran the sync.
            _isSyncing.value = false
            // Same test as when the flag was set, so it is cleared only if this call set it.
            if (priorityTypes.any { it in homeDataTypes }) {
                _homeDataSyncing.value = false
            }
            // Released in finally, so a throwing sync or callback cannot leave the device locked.
            mutex.unlock()
            val totalMs = System.currentTimeMillis() - syncAllStart
            AppLogger.i("SyncCoordinator", "==== manualSyncAll END, total=${totalMs}ms ====")
        }
    }

}
