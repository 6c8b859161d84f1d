package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.RingDataSynchronizer
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.data.local.dao.DataSyncRecordDao
import com.oblafen.ring.data.local.entity.DataSyncRecordEntity
import com.oblafen.ring.domain.repository.DeviceCapabilityRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class SyncCoordinator(
    private val syncRecordDao: DataSyncRecordDao,
    private val capabilityRepository: DeviceCapabilityRepository,
    private val dataSynchronizer: RingDataSynchronizer,
    val dataPersister: SyncDataPersister?,
    private val connectionState: StateFlow<BleConnectionState>,
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
    private val isSportActive: () -> Boolean = { false },
    private val measurementState: StateFlow<MeasurementState>? = null,
    private val realtimeActivityRequester: (suspend (String) -> RingResult<Boolean>)? = null
) {
    // Each device id gets its own Mutex. The plain LinkedHashMap is not thread-safe, so it is only
    // touched while holding syncAllLocksLock.
    private val syncAllLocks: MutableMap<String, Mutex> = LinkedHashMap()
    private val syncAllLocksLock = Mutex()
    // These per-device locks for single-type syncs are separate from syncAllLocks and are guarded
    // by singleTypeLocksLock.
    private val singleTypeLocks: MutableMap<String, Mutex> = LinkedHashMap()
    private val singleTypeLocksLock = Mutex()
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    private val _homeDataSyncing = MutableStateFlow(false)
    val homeDataSyncing: StateFlow<Boolean> = _homeDataSyncing.asStateFlow()
    // One extra buffer slot lets an emit go through without suspending while a collector is busy.
    // With no collectors, a value is dropped.
    private val _homeDataSyncedEvents = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    val homeDataSyncedEvents: SharedFlow<Long> = _homeDataSyncedEvents.asSharedFlow()
    // This order is the default type list for the skip-result maps.
    private val syncAllTypes: List<SyncDataType> = listOf(
        SyncDataType.STEPS,
        SyncDataType.REALTIME_ACTIVITY,
        SyncDataType.SLEEP,
        SyncDataType.HEART_RATE,
        SyncDataType.BLOOD_PRESSURE,
        SyncDataType.PRESSURE,
        SyncDataType.COMPOSITE,
        SyncDataType.SPOT_METRICS
    )
    // Home data types are a subset of syncAllTypes.
    private val homeDataTypes: Set<SyncDataType> = setOf(
        SyncDataType.STEPS,
        SyncDataType.REALTIME_ACTIVITY,
        SyncDataType.SLEEP
    )
    suspend fun canManualSync(
        deviceId: String,
        dataType: SyncDataType
    ): Boolean {
        // Sport and measurement checks run before switching to the IO dispatcher, so a blocked
        // sync never touches the DAO.
        if (isSportActive()) return false
        if (measurementState?.value is MeasurementState.Measuring) return false
        return withContext(dispatcherProvider.io) {
            canManualSyncOnIo(deviceId, dataType)
        }
    }
    suspend fun canManualSyncAny(deviceId: String): Boolean {
        if (isSportActive()) return false
        if (measurementState?.value is MeasurementState.Measuring) return false
        // This iterates every SyncDataType, not just syncAllTypes, and stops at the first type
        // that allows a sync. Each call re-checks sport and measurement state.
        return SyncDataType.values().any { canManualSync(deviceId, it) }
    }
    fun observeRecord(deviceId: String, dataType: SyncDataType): Flow<DataSyncRecordEntity?> {
        return syncRecordDao.observe(deviceId, dataType.key)
    }
    suspend fun getRecord(deviceId: String, dataType: SyncDataType): DataSyncRecordEntity? {
        return withContext(dispatcherProvider.io) {
            syncRecordDao.get(deviceId, dataType.key)
        }
    }
    private fun activeSportSkipResult(action: String): SyncResult? {
        if (!isSportActive()) return null
        AppLogger.d(TAG, "$action skipped: active sport")
        return SyncResult(false, 0, "active_sport", true)
    }
    private fun activeSportSkipResults(
        action: String,
        types: List<SyncDataType> = syncAllTypes
    ): Map<SyncDataType, SyncResult>? {
        val result = activeSportSkipResult(action) ?: return null
        // Every type in the map shares the same SyncResult instance.
        return types.associateWith { result }
    }
    private fun measuringSkipResult(action: String): SyncResult? {
        // A null measurementState, or any state other than Measuring, gives null, meaning no skip.
        val state = measurementState?.value as? MeasurementState.Measuring ?: return null
        AppLogger.d(TAG, "$action skipped: active measurement type=${state.type}, progress=${state.progress}")
        return SyncResult(false, 0, "active_measurement", true)
    }
    private fun measuringSkipResults(
        action: String,
        types: List<SyncDataType> = syncAllTypes
    ): Map<SyncDataType, SyncResult>? {
        val result = measuringSkipResult(action) ?: return null
        return types.associateWith { result }
    }
    suspend fun manualSyncSteps(
        deviceId: String,
        writeToDb: suspend (List<BleStepRecord>) -> Unit
    ): SyncResult {
        // The sport check runs before the measurement check, so when both apply the result carries
        // "active_sport".
        activeSportSkipResult("manualSyncSteps")?.let { return it }
        measuringSkipResult("manualSyncSteps")?.let { return it }
        return syncSingleType(
            deviceId,
            SyncDataType.STEPS,
            { dataSynchronizer.syncSteps() },
            { it },
            writeToDb
        )
    }

    suspend fun manualSyncSleep(
        deviceId: String,
        writeToDb: suspend (List<BleSleepSession>) -> Unit
    ): SyncResult {
        activeSportSkipResult("manualSyncSleep")?.let { return it }
        measuringSkipResult("manualSyncSleep")?.let { return it }
        return syncSingleType(
            deviceId,
            SyncDataType.SLEEP,
            { dataSynchronizer.syncSleep() },
            { it },
            writeToDb
        )
    }
    companion object {
        private const val TAG = "SyncCoordinator"
    }
}
