/*
 * Runs a full manual sync for one device and persists each synced batch for the given user as the
 * coordinator hands it over. The coordinator also gets the priority type set and a callback that
 * completes priorityDone when those types are done, so a caller can wait on just that part. After
 * a successful return, the date provider is refreshed and daily health analysis scheduling is
 * requested. Errors are logged and not rethrown.
 */
package com.oblafen.ring.ui

import com.oblafen.ring.RingApp
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.BleSpotMetricRecord
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.domain.user.UserAccount
import kotlinx.coroutines.CompletableDeferred

suspend fun syncDataBackground(
    app: RingApp,
    deviceId: String,
    priorityTypes: Set<SyncDataType>,
    model: MainViewModel,
    priorityDone: CompletableDeferred<Unit>,
    user: UserAccount
) {
    try {
        val results = app.syncCoordinator.manualSyncAll(deviceId, { type, records ->
            // Persist each batch of records as soon as its type has been synced
            val dataPersister = app.syncCoordinator.dataPersister
            // With no persister set, batches are passed over and nothing is stored here.
            if (dataPersister != null) {
                when (type) {
                    // Each cast assumes the list matches its type tag; types not listed here fall
                    // to the empty branch.
                    SyncDataType.STEPS -> dataPersister.persistSteps(user.userId, deviceId, records as List<BleStepRecord>)
                    SyncDataType.SLEEP -> dataPersister.persistSleep(user.userId, deviceId, records as List<BleSleepSession>)
                    SyncDataType.HEART_RATE -> dataPersister.persistHeartRate(user.userId, deviceId, records as List<BleHeartRateRecord>)
                    SyncDataType.BLOOD_OXYGEN -> dataPersister.persistBloodOxygen(user.userId, deviceId, records as List<BleBloodOxygenRecord>)
                    SyncDataType.BLOOD_PRESSURE -> dataPersister.persistBloodPressure(user.userId, deviceId, records as List<BleBloodPressureRecord>)
                    SyncDataType.PRESSURE -> dataPersister.persistPressure(user.userId, deviceId, records as List<BlePressureRecord>)
                    SyncDataType.COMPOSITE -> dataPersister.persistComposite(user.userId, deviceId, records as List<BleCompositeRecord>)
                    SyncDataType.SPOT_METRICS -> dataPersister.persistSpotMetrics(user.userId, deviceId, records as List<BleSpotMetricRecord>)
                    else -> {}
                }
            }
        }, priorityTypes, {
            AppLogger.i("MainViewModel", "pull refresh: priority sync finished")
            priorityDone.complete(Unit)
        })
        AppLogger.d("MainViewModel", "syncData: background completed, results=${results.size}")
        // Reached only when manualSyncAll returned normally.
        model.appDateProvider.refresh()
        app.scheduleDailyHealthAnalysisIfNeeded("pull_refresh_sync_completed")
    } catch (e: Exception) {
        AppLogger.e("MainViewModel", "pull refresh background sync failed", e)
    } finally {
        // Completing again has no effect if already done, but it frees any waiter when the sync
        // fails before the priority callback runs.
        priorityDone.complete(Unit)
    }
}
