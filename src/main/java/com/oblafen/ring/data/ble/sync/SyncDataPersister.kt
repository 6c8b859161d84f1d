/*
 * Declares one suspending persist call for each synced data class, and each call takes a user id
 * and a device id string alongside its records; how and where the records are stored is left to
 * the implementation.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.BleSpotMetricRecord
import com.oblafen.ring.data.ble.model.BleStepRecord

/**
 * Per-data-class persistence sink.
 */
interface SyncDataPersister {
    /**
     * Every method here is suspending, so it can only be called from a coroutine or another
     * suspend function.
     */
    suspend fun persistSleep(userId: Long, deviceId: String, sessions: List<BleSleepSession>)

    suspend fun persistSteps(userId: Long, deviceId: String, records: List<BleStepRecord>)

    suspend fun persistHeartRate(userId: Long, deviceId: String, records: List<BleHeartRateRecord>)

    suspend fun persistPressure(userId: Long, deviceId: String, records: List<BlePressureRecord>)

    suspend fun persistComposite(userId: Long, deviceId: String, records: List<BleCompositeRecord>)

    suspend fun persistBloodOxygen(userId: Long, deviceId: String, records: List<BleBloodOxygenRecord>)

    suspend fun persistBloodPressure(userId: Long, deviceId: String, records: List<BleBloodPressureRecord>)

    /**
     * The parameter is List<out BleSpotMetricRecord>, so a list of any BleSpotMetricRecord subtype
     * can be passed.
     */
    suspend fun persistSpotMetrics(userId: Long, deviceId: String, records: List<out BleSpotMetricRecord>)
}
