/*
 * Defines history synchronization from the ring. It has one suspend call per data kind, each
 * returning its own record list wrapped in Result, plus syncAll, which yields a SyncSummary.
 */
package com.oblafen.ring.data.ble.contract

import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.BleSpotMetricRecord
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.SyncDataType

interface RingDataSynchronizer {
    /**
     * Not a suspend function, so callers can check it without launching a coroutine.
     */
    fun isSyncing(): Boolean
    suspend fun syncSteps(): Result<List<BleStepRecord>>
    suspend fun syncSpotMetrics(): Result<List<BleSpotMetricRecord>>
    suspend fun syncComposite(): Result<List<BleCompositeRecord>>
    suspend fun syncHeartRate(): Result<List<BleHeartRateRecord>>
    suspend fun syncBloodOxygen(): Result<List<BleBloodOxygenRecord>>
    suspend fun syncPressure(): Result<List<BlePressureRecord>>
    suspend fun syncBloodPressure(): Result<List<BleBloodPressureRecord>>
    suspend fun syncSleep(): Result<List<BleSleepSession>>
    /**
     * Takes a SyncDataType rather than a raw Int and reports the outcome as a Boolean inside
     * Result.
     */
    suspend fun deleteSyncedHistory(dataType: SyncDataType): Result<Boolean>
    suspend fun syncAll(): Result<SyncSummary>
}
