package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingDataSynchronizer
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.BleSpotMetricRecord
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.SyncDataType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref

/**
 * 同步调度器。
 */
class SyncCoordinator(
    // 委托 RingDataSynchronizer 执行具体同步
    private val dataSynchronizer: RingDataSynchronizer,
) {

    private val _homeDataSyncing = MutableStateFlow(false)

    /**
     * The one-slot buffer lets tryEmit succeed from non-suspending code while a collector has not
     * yet taken the previous timestamp.
     */
    private val _homeDataSyncedEvents = MutableSharedFlow<Long>(extraBufferCapacity = 1)

    private val homeDataTypes: Set<SyncDataType> = setOf(
        SyncDataType.STEPS,
        SyncDataType.HEART_RATE,
        SyncDataType.SPORT_RAW,
        SyncDataType.SLEEP,
        SyncDataType.BLOOD_OXYGEN,
    )

    /**
     * 优先类型全部有结果（或 force=true）时只回调一次，并按需结束首页数据同步。
     */
    private suspend fun notifyPriorityIfReady(
        priorityNotified: Ref.BooleanRef,
        priorityTypes: Set<SyncDataType>,
        onPriorityReady: suspend (Map<SyncDataType, SyncResult>) -> Unit,
        results: Map<SyncDataType, SyncResult>,
        finishHomeSync: Boolean,
        force: Boolean = false,
    ) {
        if (priorityNotified.element || priorityTypes.isEmpty()) return
        // Unless force is set, every priority type must have a result first; force fires the
        // callback with whatever results exist so far.
        if (!force && !priorityTypes.all { type -> results.containsKey(type) }) return
        // Set before the callback runs so a nested or repeated call cannot notify twice;
        // onPriorityReady runs at most once per BooleanRef, and never when priorityTypes is empty.
        priorityNotified.element = true
        // toMap hands the callback a separate copy, so later changes to results do not reach it.
        onPriorityReady(results.toMap())
        if (finishHomeSync) {
            finishHomeDataSync(results)
        }
    }

    /**
     * 按数据类型分发到对应的同步调用；BLOOD_OXYGEN 与 SPORT_RAW 直接返回跳过结果。
     */
    private suspend fun syncAllByType(
        deviceId: String,
        dataType: SyncDataType,
        writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
    ): SyncResult = when (dataType) {
        SyncDataType.STEPS -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncSteps() },
            { records: List<BleStepRecord> -> records.size },
            { records: List<BleStepRecord> -> writeEachTypeToDb(dataType, records) },
        )
        SyncDataType.REALTIME_ACTIVITY -> syncRealtimeActivityRequest(deviceId, dataType)
        SyncDataType.SLEEP -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncSleep() },
            { records: List<BleSleepSession> -> records.size },
            { records: List<BleSleepSession> -> writeEachTypeToDb(dataType, records) },
        )
        SyncDataType.HEART_RATE -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncHeartRate() },
            { records: List<BleHeartRateRecord> -> records.size },
            { records: List<BleHeartRateRecord> -> writeEachTypeToDb(dataType, records) },
        )
        // Reported as success and skipped, which finishHomeDataSync treats as complete for the
        // home types.
        SyncDataType.BLOOD_OXYGEN -> SyncResult(success = true, recordCount = 0, skipped = true)
        SyncDataType.BLOOD_PRESSURE -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncBloodPressure() },
            { records: List<BleBloodPressureRecord> -> records.size },
            { records: List<BleBloodPressureRecord> -> writeEachTypeToDb(dataType, records) },
        )
        SyncDataType.PRESSURE -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncPressure() },
            { records: List<BlePressureRecord> -> records.size },
            { records: List<BlePressureRecord> -> writeEachTypeToDb(dataType, records) },
        )
        SyncDataType.COMPOSITE -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncComposite() },
            { records: List<BleCompositeRecord> -> records.size },
            { records: List<BleCompositeRecord> -> writeEachTypeToDb(dataType, records) },
        )
        SyncDataType.SPOT_METRICS -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncSpotMetrics() },
            { records: List<BleSpotMetricRecord> -> records.size },
            { records: List<BleSpotMetricRecord> -> writeEachTypeToDb(dataType, records) },
        )
        SyncDataType.SPORT_RAW -> SyncResult(success = true, recordCount = 0, skipped = true)
    }

    private fun finishHomeDataSync(results: Map<SyncDataType, SyncResult>) {
        // The syncing flag is cleared whether or not the home data completed.
        _homeDataSyncing.value = false
        // A home type with no result counts as incomplete. Skipped types count as done, so
        // BLOOD_OXYGEN and SPORT_RAW never block the event.
        val completed = homeDataTypes.all { type ->
            results[type]?.let { result -> result.success || result.skipped } == true
        }
        if (completed) {
            _homeDataSyncedEvents.tryEmit(System.currentTimeMillis())
        }
        AppLogger.i("SyncCoordinator", "home data sync finished: completed=$completed")
    }
}
