/*
 * Pulls health history from a connected ring and records each attempt in a sync-record row for
 * each device and type. Manual single-type calls, the manual all-types sweep and both automatic
 * sweeps all pass through syncSingleTypeRaw or syncRealtimeActivityRequest. Those methods check
 * sport, measurement and connection, mark the attempt, fetch, write through a caller or persister
 * callback, then mark success or failure. A per-device mutex keeps the three sweeps for one device
 * from overlapping, and a separate per-device-and-type mutex guards manual single-type calls.
 * Throttling reads stored rows through validThrottleSuccessAt, and isSyncing, homeDataSyncing and
 * homeDataSyncedEvents report progress to observers.
 */
package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.MeasurementState
import com.oblafen.ring.data.ble.contract.RingDataSynchronizer
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.BleSpotMetricRecord
import com.oblafen.ring.data.ble.model.BleStepRecord
import com.oblafen.ring.data.ble.model.CapabilityFunction
import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.data.local.dao.DataSyncRecordDao
import com.oblafen.ring.data.local.entity.DataSyncRecordEntity
import com.oblafen.ring.domain.repository.DeviceCapabilityRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The constructor hooks change behaviour. isSportActive, or a measurementState in the Measuring
 * state, makes the sync entries return skip results; measurementState defaults to null, which
 * never counts as measuring. A null realtimeActivityRequester turns REALTIME_ACTIVITY into a
 * skipped result. A null dataPersister makes autoSyncAll and autoSyncHomeFirst return an empty
 * map. scope runs the fire-and-forget history deletes that are launched after a successful write.
 */
class SyncCoordinator(
    internal val syncRecordDao: DataSyncRecordDao,
    private val capabilityRepository: DeviceCapabilityRepository,
    private val dataSynchronizer: RingDataSynchronizer,
    val dataPersister: SyncDataPersister?,
    private val connectionState: StateFlow<BleConnectionState>,
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
    private val isSportActive: () -> Boolean = SportNeverActive,
    private val measurementState: StateFlow<MeasurementState>? = null,
    private val realtimeActivityRequester: (suspend (String) -> RingResult<Boolean>)? = null
) {
    /**
     * Per-device mutexes shared by manualSyncAll, autoSyncAll and autoSyncHomeFirst, so at most
     * one of these sweeps runs for a device id at a time. A caller that loses tryLock returns at
     * once instead of waiting. The plain LinkedHashMap is only read or written under
     * syncAllLocksLock, and entries are only added, never removed.
     */
    private val syncAllLocks: MutableMap<String, Mutex> = LinkedHashMap()
    private val syncAllLocksLock = Mutex()
    /**
     * Mutexes keyed by "deviceId_typeKey" for manual single-type syncs, guarded by
     * singleTypeLocksLock in the same way. The sweeps call syncSingleTypeRaw directly and do not
     * take these locks, so these locks do not keep a manual single-type sync and a sweep of the
     * same type apart.
     */
    private val singleTypeLocks: MutableMap<String, Mutex> = LinkedHashMap()
    private val singleTypeLocksLock = Mutex()
    /**
     * True while a sweep holds its device lock; each sweep sets it and clears it in finally.
     * Manual single-type syncs do not touch it. It is a single flag shared across devices.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    /**
     * 首页数据是否仍在同步。
     */
    private val _homeDataSyncing = MutableStateFlow(false)
    /**
     * manualSyncAll sets this only when priorityTypes include a home type, while autoSyncHomeFirst
     * always sets it. finishHomeDataSync or the sweeps' finally blocks clear it.
     */
    val homeDataSyncing: StateFlow<Boolean> = _homeDataSyncing.asStateFlow()
    /**
     * Emits the wall-clock time when a sweep finds all three home types resolved. With no replay
     * and one extra buffer slot, tryEmit never suspends; an event is lost when no collector is
     * present or the slot is still full.
     */
    private val _homeDataSyncedEvents = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    val homeDataSyncedEvents: SharedFlow<Long> = _homeDataSyncedEvents.asSharedFlow()
    /**
     * Fixed order used by manualSyncAll: home-screen types first, then the rest. BLOOD_OXYGEN and
     * SPORT_RAW are absent, so the manual sweep never visits them. This list is also the default
     * key set of the skip-result maps.
     */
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
    /**
     * The types whose results decide finishHomeDataSync's completed flag and whether manualSyncAll
     * toggles homeDataSyncing.
     */
    private val homeDataTypes: Set<SyncDataType> = setOf(
        SyncDataType.STEPS,
        SyncDataType.REALTIME_ACTIVITY,
        SyncDataType.SLEEP
    )
    /**
     * Returns false at once during active sport or a Measuring state. Otherwise the per-type
     * decision goes to CanManualSyncCheck, run on the IO dispatcher with this coordinator and the
     * device id.
     */
    suspend fun canManualSync(
        deviceId: String,
        dataType: SyncDataType
    ): Boolean {
        if (isSportActive()) return false
        if (measurementState?.value is MeasurementState.Measuring) return false
        return withContext(dispatcherProvider.io) {
            CanManualSyncCheck(dataType, this@SyncCoordinator, deviceId)()
        }
    }
    /**
     * any stops at the first type that can sync. Each canManualSync call repeats the sport and
     * measurement checks, and the early returns here spare those per-type calls when either state
     * is active.
     */
    suspend fun canManualSyncAny(deviceId: String): Boolean {
        if (isSportActive()) return false
        if (measurementState?.value is MeasurementState.Measuring) return false
        return SyncDataType.values().any { canManualSync(deviceId, it) }
    }
    /**
     * Rows are keyed by device id and dataType.key. ensureRecordExists creates the row on the
     * first sync attempt, so before that no record exists for the pair.
     */
    fun observeRecord(deviceId: String, dataType: SyncDataType): Flow<DataSyncRecordEntity?> {
        return syncRecordDao.observe(deviceId, dataType.key)
    }
    /**
     * One-shot read of the same row, run on the IO dispatcher.
     */
    suspend fun getRecord(deviceId: String, dataType: SyncDataType): DataSyncRecordEntity? {
        return withContext(dispatcherProvider.io) {
            syncRecordDao.get(deviceId, dataType.key)
        }
    }
    /**
     * One skip result is shared by all sport checks: success=false, recordCount=0, error
     * "active_sport", skipped=true. Returns null when no sport is active, so callers chain it with
     * ?.let { return it }.
     */
    private fun activeSportSkipResult(action: String): SyncResult? {
        if (!isSportActive()) return null
        AppLogger.d(TAG, "$action skipped: active sport")
        return SyncResult(false, 0, "active_sport", true)
    }
    /**
     * Maps every requested type to that same skip result, for example all eight syncAllTypes
     * during sport. A null return means the sweep may go ahead.
     */
    private fun activeSportSkipResults(
        action: String,
        types: List<SyncDataType> = syncAllTypes
    ): Map<SyncDataType, SyncResult>? {
        val result = activeSportSkipResult(action) ?: return null
        return types.associateWith { result }
    }
    /**
     * Works like activeSportSkipResult but is triggered by a Measuring state and reported as
     * "active_measurement"; the log includes the measurement type and progress. A null
     * measurementState always yields null.
     */
    private fun measuringSkipResult(action: String): SyncResult? {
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
    /**
     * These checks run before any lock is taken, so a blocked call returns its skip result without
     * touching singleTypeLocks. syncSingleTypeRaw repeats the checks once the lock is held.
     */
    suspend fun manualSyncSteps(
        deviceId: String,
        writeToDb: suspend (List<BleStepRecord>) -> Unit
    ): SyncResult {
        activeSportSkipResult("manualSyncSteps")?.let { return it }
        measuringSkipResult("manualSyncSteps")?.let { return it }
        return syncSingleType(
            deviceId,
            SyncDataType.STEPS,
            { dataSynchronizer.syncSteps() },
            ManualSyncStepsLatestEndTime,
            writeToDb
        )
    }

    /**
     * Same flow as manualSyncSteps, applied to sleep sessions, with ManualSyncSleepLatestEndTime
     * supplying the device record time.
     */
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
            ManualSyncSleepLatestEndTime,
            writeToDb
        )
    }

    /**
     * Serializes manual syncs so that only one sync per device and data type runs at a time. Different
     * types or devices can run at the same time.
     */
    // ── Manual single-type sync methods ───────────────────────────────
    // Each method returns SyncResult; all but blood oxygen delegate to syncSingleType,
    // which guards the sync with a lock per device and data type.

    suspend fun manualSyncHeartRate(
        deviceId: String,
        writeToDb: suspend (List<BleHeartRateRecord>) -> Unit,
    ): SyncResult {
        // Heart rate, blood pressure, pressure and composite pass named arguments but follow the
        // same path as steps: skip checks, then syncSingleType with the type's synchronizer call
        // and extractor.
        activeSportSkipResult("manualSyncHeartRate")?.let { return it }
        measuringSkipResult("manualSyncHeartRate")?.let { return it }
        return syncSingleType(deviceId, SyncDataType.HEART_RATE,
            syncBlock = { dataSynchronizer.syncHeartRate() },
            extractDeviceRecordAt = ManualSyncHeartRateLatestTimestamp,
            writeToDb = writeToDb)
    }

    suspend fun manualSyncBloodOxygen(
        _deviceId: String,
        _writeToDb: suspend (List<BleBloodOxygenRecord>) -> Unit,
    ): SyncResult {
        // Once the skip checks pass, this returns success=true with skipped=true, so callers see a
        // skip rather than a failure. No lock, record row or device call is involved.
        activeSportSkipResult("manualSyncBloodOxygen")?.let { return it }
        measuringSkipResult("manualSyncBloodOxygen")?.let { return it }
        // Blood oxygen is synced via the COMPOSITE stream, so this is a no-op.
        AppLogger.d("SyncCoordinator", "manualSyncBloodOxygen skipped: blood oxygen is synced via COMPOSITE")
        return SyncResult(true, 0, skipped = true)
    }

    suspend fun manualSyncBloodPressure(
        deviceId: String,
        writeToDb: suspend (List<BleBloodPressureRecord>) -> Unit,
    ): SyncResult {
        activeSportSkipResult("manualSyncBloodPressure")?.let { return it }
        measuringSkipResult("manualSyncBloodPressure")?.let { return it }
        return syncSingleType(deviceId, SyncDataType.BLOOD_PRESSURE,
            syncBlock = { dataSynchronizer.syncBloodPressure() },
            extractDeviceRecordAt = ManualSyncBloodPressureLatestTimestamp,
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
            extractDeviceRecordAt = ManualSyncPressureLatestTimestamp,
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
            extractDeviceRecordAt = ManualSyncCompositeLatestTimestamp,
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
        // A device id D and type key K give the key "D_K". getOrPut runs under
        // singleTypeLocksLock, so concurrent callers for the same key receive the same Mutex.
        val lockKey = "${deviceId}_${dataType.key}"
        val lock = singleTypeLocksLock.withLock {
            singleTypeLocks.getOrPut(lockKey) { Mutex() }
        }
        // tryLock does not suspend. A second call for the same key while one is running gets the
        // busy skip result immediately instead of queuing behind it.
        if (!lock.tryLock()) {
            AppLogger.w("SyncCoordinator", "single sync already in progress: $lockKey, skip")
            return SyncResult(false, 0, "busy", true)
        }
        return try {
            syncSingleTypeRaw(deviceId, dataType, syncBlock, extractDeviceRecordAt, writeToDb)
        } finally {
            // Runs on every exit, including exceptions and cancellation, so the key is not left
            // locked after this call.
            lock.unlock()
        }
    }

    /**
     * Core fetch-and-store step for one history type, shared by the manual and automatic paths.
     * The order is: skip checks, connection check, ensureRecordExists, markAttempt, synchronizer
     * call, then either writeToDb and markSuccess or markFailed. A disconnected device returns a
     * skipped result and writes nothing to the record. An empty fetch is marked success with count
     * 0. A non-empty fetch is written, marked with the extractor's device time and count, and
     * followed by a queued history delete.
     */
    private suspend fun <T> syncSingleTypeRaw(
        deviceId: String,
        dataType: SyncDataType,
        syncBlock: suspend () -> Result<List<T>>,
        extractDeviceRecordAt: (List<T>) -> Long?,
        writeToDb: suspend (List<T>) -> Unit,
    ): SyncResult {
        activeSportSkipResult("sync ${dataType.key}")?.let { return it }
        measuringSkipResult("sync ${dataType.key}")?.let { return it }
        // Taken before the dispatcher switch and used both as the attempt time and as the new
        // row's timestamps.
        val startedAt = System.currentTimeMillis()

        return withContext(dispatcherProvider.io) {
            // ✅ 防御性检查：连接断开则直接返回（不记为失败）
            if (!isConnectedToDevice(deviceId)) {
                AppLogger.d("SyncCoordinator", "skip ${dataType.key}: device not connected, state=${connectionState.value}")
                return@withContext disconnectedSkipResult()
            }
            // The row must exist before markAttempt and the later mark calls update it. Its id
            // comes from device and type, so repeated calls reuse one row.
            ensureRecordExists(deviceId, dataType, startedAt)
            syncRecordDao.markAttempt(deviceId, dataType.key, startedAt, startedAt)
            try {
                val sdkStart = System.currentTimeMillis()
                // Read time (sdkCost) and write time (dbCost) are measured separately so the log
                // shows where time went; for example, a 120 ms read plus a 30 ms write logs a
                // total of 150 ms.
                when (val result = syncBlock()) {
                    is Result.Success -> {
                        val data = result.data
                        val sdkCost = System.currentTimeMillis() - sdkStart
                        // finishedAt is taken before writeToDb, so the stored finish and success
                        // times mark the end of the device read, not of the write.
                        val finishedAt = System.currentTimeMillis()

                        if (data.isEmpty()) {
                            AppLogger.d("SyncCoordinator", "  [${dataType.key}] SDK成功但无新数据: ${sdkCost}ms")
                            // Marked as a success with record count 0. validThrottleSuccessAt
                            // ignores rows with a count of 0, so an empty pull does not throttle
                            // the next automatic check.
                            syncRecordDao.markSuccess(deviceId, dataType.key, finishedAt, finishedAt, null, 0, finishedAt)
                            return@withContext SyncResult(success = true, recordCount = 0)
                        }

                        val dbStart = System.currentTimeMillis()
                        try {
                            // If the write throws, the record is marked failed with a
                            // "db_write_error:" prefix and no history delete is queued.
                            writeToDb(data)
                            val dbCost = System.currentTimeMillis() - dbStart
                            val totalCost = sdkCost + dbCost

                            AppLogger.d("SyncCoordinator", "  [${dataType.key}] 总耗时=${totalCost}ms (SDK读取=${sdkCost}ms, DB写入=${dbCost}ms, ${data.size}条)")

                            // The extractor picks the device-side time stored as deviceRecordAt;
                            // when it returns null, markSuccess receives the null.
                            val dataRecordAt = extractDeviceRecordAt(data)
                            syncRecordDao.markSuccess(deviceId, dataType.key, finishedAt, finishedAt, dataRecordAt, data.size, finishedAt)
                            // Queued only after a successful write, so the device is asked to
                            // delete history only for data already stored locally. The delete runs
                            // later in scope and does not delay this result.
                            enqueueDeviceHistoryDeleteAfterPersist(deviceId, dataType)
                            SyncResult(success = true, recordCount = data.size, deviceRecordAt = dataRecordAt)
                        } catch (e: Exception) {
                            val totalCost = System.currentTimeMillis() - sdkStart
                            AppLogger.e("SyncCoordinator", "writeToDb failed for ${dataType.key} (总耗时=${totalCost}ms, SDK=${sdkCost}ms)", e)
                            val err = "db_write_error: ${e.message}"
                            syncRecordDao.markFailed(deviceId, dataType.key, finishedAt, err, finishedAt)
                            return@withContext SyncResult(success = false, recordCount = 0, error = err)
                        }
                    }
                    is Result.Failure -> {
                        val sdkCost = System.currentTimeMillis() - sdkStart
                        val finishedAt = System.currentTimeMillis()
                        // The text from appErrorMessage is stored as the record's error, and the
                        // return is success=false without the skip flag, so log summaries count it
                        // as failed.
                        val error = appErrorMessage(result.error)
                        AppLogger.w("SyncCoordinator", "  [${dataType.key}] SDK失败: ${sdkCost}ms, error=$error")
                        syncRecordDao.markFailed(deviceId, dataType.key, finishedAt, error, finishedAt)
                        SyncResult(success = false, recordCount = 0, error = error)
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions thrown inside the inner try by syncBlock or the mark calls.
                // The stored text falls back to "exception" when the message is null, while the
                // returned error may stay null.
                val finishedAt = System.currentTimeMillis()
                AppLogger.e("SyncCoordinator", "sync ${dataType.key} exception", e)
                syncRecordDao.markFailed(deviceId, dataType.key, finishedAt, e.message ?: "exception", finishedAt)
                SyncResult(success = false, recordCount = 0, error = e.message)
            }
        }
    }

    /**
     * Uses each error's message when present and otherwise a fixed token per subtype. Other
     * AppError subtypes fall back to toString().
     */
    private fun appErrorMessage(error: AppError): String = when (error) {
        is AppError.Sdk -> error.message ?: "sdk_error"
        is AppError.Network -> error.message ?: "network_error"
        is AppError.Unknown -> error.throwable.message ?: "unknown_error"
        else -> error.toString()
    }

    /**
     * The launched job re-checks sport, measurement and connection when it starts, because state
     * can change between the write and the delete. Success or failure is only logged; nothing is
     * retried and the record row is untouched.
     */
    private fun enqueueDeviceHistoryDeleteAfterPersist(deviceId: String, dataType: SyncDataType) {
        scope.launch(dispatcherProvider.io) {
            activeSportSkipResult("delete ${dataType.key} history after persist")?.let { return@launch }
            measuringSkipResult("delete ${dataType.key} history after persist")?.let { return@launch }
            if (!isConnectedToDevice(deviceId)) {
                AppLogger.w("SyncCoordinator", "delete ${dataType.key} history skipped: device disconnected after persist")
                return@launch
            }

            when (val deleteResult = dataSynchronizer.deleteSyncedHistory(dataType)) {
                is Result.Success -> AppLogger.d("SyncCoordinator", "delete ${dataType.key} history after persist: success=${deleteResult.data}")
                is Result.Failure -> AppLogger.w("SyncCoordinator", "delete ${dataType.key} history after persist failed: ${appErrorMessage(deleteResult.error)}")
            }
        }
    }

    // Manual sync entry point that runs every data type for one device, guarded by a per-device
    // lock, with skip checks, progress callbacks and timing logs.
    /** One-shot sync for a manual trigger. Each type is still subject to canManualSync throttling. */
    suspend fun manualSyncAll(
        deviceId: String,
        writeEachTypeToDb: suspend (SyncDataType, List<*>) -> Unit,
        priorityTypes: Set<SyncDataType>,
        onPriorityFinished: suspend (Map<SyncDataType, SyncResult>) -> Unit
    ): Map<SyncDataType, SyncResult> {
        // Sport or measurement returns a full map of skip results for the eight sweep types, while
        // a busy device lock returns an empty map, so callers can tell the two cases apart.
        activeSportSkipResults("manualSyncAll")?.let { return it }
        measuringSkipResults("manualSyncAll")?.let { return it }
        // syncAllLocks map itself is protected by syncAllLocksLock mutex
        val mutex = syncAllLocksLock.withLock {
            syncAllLocks.getOrPut(deviceId) { Mutex() }
        }
        if (!mutex.tryLock()) {
            AppLogger.w("SyncCoordinator", "syncAll already in progress for device=$deviceId, skip")
            return emptyMap()
        }
        val syncAllStart = System.currentTimeMillis()
        AppLogger.i("SyncCoordinator", "==== manualSyncAll START ====")
        try {
            // From here to finally the device lock is held. The finally block clears both flags
            // and unlocks even when a callback or a sync throws.
            _isSyncing.value = true
            // Check if any priority types are home screen data types
            val hasHomeScreenTypes = priorityTypes.any { it in homeDataTypes }
            if (hasHomeScreenTypes) {
                _homeDataSyncing.value = true
            }
            val results = mutableMapOf<SyncDataType, SyncResult>()
            // Loaded once per sweep. A null result means loading failed, and then every type that
            // needs a capability is skipped with "capability snapshot unavailable".
            val capabilityStates = loadCapabilitySnapshotForSync(deviceId, "manualSyncAll")
            // Mutable holder captured by the local notifyPriorityIfReady wrapper, so
            // onPriorityFinished fires at most once across the loop.
            val priorityFired = Ref.BooleanRef()

            // Fires at most once, and ends the home data sync once the priority types have results.
            suspend fun notifyPriorityIfReady(force: Boolean = false) = this@SyncCoordinator.notifyPriorityIfReady(
                priorityFired, priorityTypes, onPriorityFinished, results, hasHomeScreenTypes, force
            )

            // Each type goes through the checks in order: connection (stops the sweep), capability
            // (skip), throttle through canManualSync (skip), then syncAllByType. Every branch
            // stores a result and re-evaluates the priority callback.
            for (type in syncAllTypes) {
                val t0 = System.currentTimeMillis()
                if (!isConnectedToDevice(deviceId)) {
                    AppLogger.d(
                        "SyncCoordinator",
                        "manualSyncAll stop before ${type.key}: device not connected, state=${connectionState.value}"
                    )
                    // A disconnect stores a skipped result for the current type and breaks, so
                    // later types get no entry in results.
                    results[type] = disconnectedSkipResult()
                    notifyPriorityIfReady()
                    break
                }
                val requiredCapability = SyncPolicies.get(type).requiresCapability
                // A type with no required capability always passes. Otherwise the snapshot must
                // say SUPPORTED, so UNKNOWN, UNSUPPORTED or a missing entry all lead to a skip.
                if (requiredCapability != null && (capabilityStates == null || !isSupported(capabilityStates, requiredCapability))) {
                    val reason = if (capabilityStates == null) {
                        "capability snapshot unavailable"
                    } else {
                        "capability not supported (${requiredCapability.key}=${capabilityStates[requiredCapability]})"
                    }
                    AppLogger.d(
                        "SyncCoordinator",
                        "skip ${type.key}: $reason (${System.currentTimeMillis() - t0}ms)"
                    )
                    results[type] = SyncResult(success = false, recordCount = 0, error = reason, skipped = true)
                    notifyPriorityIfReady()
                    continue
                }
                // Per-type manual sync throttle
                if (!canManualSync(deviceId, type)) {
                    AppLogger.d("SyncCoordinator", "skip ${type.key}: throttled (${System.currentTimeMillis() - t0}ms)")
                    // Throttled types are recorded as skipped, not failed, so
                    // formatSyncResultsForLog counts them under skipped.
                    results[type] = SyncResult(success = false, recordCount = 0, error = "throttled", skipped = true)
                    notifyPriorityIfReady()
                    continue
                }
                val r = syncAllByType(deviceId, type, writeEachTypeToDb)
                AppLogger.d("SyncCoordinator", "manualSyncAll ${type.key}: ${System.currentTimeMillis() - t0}ms, ${formatSyncResultForLog(r)}")
                results[type] = r
                notifyPriorityIfReady()
            }
            // Forced call after the loop. If a priority type never got a result, for example after
            // a disconnect break, the callback still fires once with whatever results exist.
            notifyPriorityIfReady(force = true)
            return results
        } finally {
            // Precondition/skip paths exit before setting sync state; only reset when we actually ran the sync.
            _isSyncing.value = false
            // Same condition as hasHomeScreenTypes, recomputed from priorityTypes because that
            // value is declared inside try.
            if (priorityTypes.any { it in homeDataTypes }) {
                _homeDataSyncing.value = false
            }
            mutex.unlock()
            val totalMs = System.currentTimeMillis() - syncAllStart
            AppLogger.i("SyncCoordinator", "==== manualSyncAll END, total=${totalMs}ms ====")
        }
    }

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
        // Returns at once after the first notification or when no priority types were given. With
        // an empty set the callback never fires and finishHomeDataSync is not called from here.
        if (priorityNotified.element || priorityTypes.isEmpty()) return
        // With priorityTypes {STEPS, SLEEP} and results only for STEPS and REALTIME_ACTIVITY, this
        // waits. Once SLEEP has any result, success or skip, the callback fires.
        if (!force && !priorityTypes.all { type -> results.containsKey(type) }) return
        priorityNotified.element = true
        // Passes a copy, so later additions to the caller's mutable results map do not change what
        // the callback received.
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
        // Same pipeline as the automatic path, but writes go through writeEachTypeToDb via
        // per-type adapters. syncSingleTypeRaw is called without the per-type lock, so
        // manualSyncAll's device lock is the only serialization here.
        SyncDataType.STEPS -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncSteps() },
            ::latestStepEndTime,
            { records: List<BleStepRecord> -> writeStepsToDb(writeEachTypeToDb, dataType, records) },
        )
        SyncDataType.REALTIME_ACTIVITY -> syncRealtimeActivityRequest(deviceId, dataType)
        SyncDataType.SLEEP -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncSleep() },
            ::latestSleepEndTime,
            { records: List<BleSleepSession> -> writeSleepToDb(writeEachTypeToDb, dataType, records) },
        )
        SyncDataType.HEART_RATE -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncHeartRate() },
            ::latestHeartRateTimestamp,
            SyncAllHeartRateWriter(writeEachTypeToDb, dataType)::invoke,
        )
        // Fixed success with skipped=true. syncAllTypes holds neither BLOOD_OXYGEN nor SPORT_RAW,
        // so manualSyncAll does not reach this branch or the SPORT_RAW one.
        SyncDataType.BLOOD_OXYGEN -> SyncResult(success = true, recordCount = 0, skipped = true)
        SyncDataType.BLOOD_PRESSURE -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncBloodPressure() },
            SyncAllBloodPressureLatestTimestamp,
            SyncAllBloodPressureWriter(writeEachTypeToDb, dataType)::invoke,
        )
        SyncDataType.PRESSURE -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncPressure() },
            ::latestPressureTimestamp,
            { records: List<BlePressureRecord> -> writePressureToDb(writeEachTypeToDb, dataType, records) },
        )
        SyncDataType.COMPOSITE -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncComposite() },
            ::latestCompositeTimestamp,
            { records: List<BleCompositeRecord> -> writeCompositeToDb(writeEachTypeToDb, dataType, records) },
        )
        SyncDataType.SPOT_METRICS -> syncSingleTypeRaw(
            deviceId,
            dataType,
            { dataSynchronizer.syncSpotMetrics() },
            ::latestSpotMetricTimestamp,
            { records: List<BleSpotMetricRecord> -> writeSpotMetricsToDb(writeEachTypeToDb, dataType, records) },
        )
        SyncDataType.SPORT_RAW -> SyncResult(success = true, recordCount = 0, skipped = true)
    }

    /**
     * Clears homeDataSyncing first, then emits only when all three home types are resolved.
     * Example: STEPS succeeded, REALTIME_ACTIVITY was skipped as disconnected, and SLEEP has no
     * entry after the break. completed is then false and no event is emitted.
     */
    private fun finishHomeDataSync(results: Map<SyncDataType, SyncResult>) {
        _homeDataSyncing.value = false
        // A home type with no result counts as incomplete. Skipped types count as done.
        val completed = homeDataTypes.all { type ->
            results[type]?.let { result -> result.success || result.skipped } == true
        }
        if (completed) {
            _homeDataSyncedEvents.tryEmit(System.currentTimeMillis())
        }
        AppLogger.i("SyncCoordinator", "home data sync finished: completed=$completed")
    }

    /**
     * Sends a realtime activity upload request instead of pulling records, so there is no write
     * step and no history delete. The record row is still created, attempted and marked like the
     * other types.
     */
    private suspend fun syncRealtimeActivityRequest(
        deviceId: String,
        dataType: SyncDataType
    ): SyncResult {
        activeSportSkipResult("sync ${dataType.key}")?.let { return it }
        measuringSkipResult("sync ${dataType.key}")?.let { return it }

        // Copied to a local val so the null check smart-casts the nullable property.
        val requester = realtimeActivityRequester
        if (requester == null) {
            AppLogger.w(TAG, "sync ${dataType.key} skipped: realtime activity requester not configured")
            return SyncResult(false, 0, "requester_not_configured", skipped = true)
        }
        val now = System.currentTimeMillis()
        return withContext(dispatcherProvider.io) {
            if (!isConnectedToDevice(deviceId)) {
                AppLogger.d(
                    TAG,
                    "skip ${dataType.key}: device not connected, state=${connectionState.value}"
                )
                return@withContext disconnectedSkipResult()
            }
            ensureRecordExists(deviceId, dataType, now)
            syncRecordDao.markAttempt(deviceId, dataType.key, now, now)
            val syncStart = System.currentTimeMillis()
            // Each RingResult outcome maps to a record mark and a SyncResult. Success records
            // count 1, and Timeout depends on stateUncertain. Disconnected and Busy are stored as
            // failures but returned as skipped. Cancelled is a plain failure.
            when (val result = requester(deviceId)) {
                is RingResult.Success -> {
                    val successAt = System.currentTimeMillis()
                    // Count 1 with a null deviceRecordAt stands for the request, not a number of
                    // records. Because the count is positive, validThrottleSuccessAt can use this
                    // success for throttling as long as lastError is empty.
                    syncRecordDao.markSuccess(
                        deviceId = deviceId,
                        dataType = dataType.key,
                        finishedAt = successAt,
                        successAt = successAt,
                        deviceRecordAt = null,
                        recordCount = 1,
                        updatedAt = successAt
                    )
                    AppLogger.d(TAG, "  [${dataType.key}] Real_UploadSport requested: ${successAt - syncStart}ms")
                    SyncResult(true, 1)
                }
                is RingResult.Timeout -> {
                    val syncNow = System.currentTimeMillis()
                    // An uncertain timeout is stored like Success and returned with success=true
                    // plus the timeout text as error, so formatSyncResultForLog prints
                    // status=success with that reason.
                    if (result.stateUncertain) {
                        syncRecordDao.markSuccess(
                            deviceId = deviceId,
                            dataType = dataType.key,
                            finishedAt = syncNow,
                            successAt = syncNow,
                            deviceRecordAt = null,
                            recordCount = 1,
                            updatedAt = syncNow
                        )
                        AppLogger.w(TAG, "  [${dataType.key}] Real_UploadSport timeout but state uncertain: ${result.errorMessage()}")
                        SyncResult(true, 1, result.errorMessage())
                    } else {
                        syncRecordDao.markFailed(
                            deviceId = deviceId,
                            dataType = dataType.key,
                            finishedAt = syncNow,
                            error = result.errorMessage(),
                            updatedAt = syncNow
                        )
                        SyncResult(false, 0, result.errorMessage())
                    }
                }
                is RingResult.Failed -> {
                    val syncNow = System.currentTimeMillis()
                    syncRecordDao.markFailed(
                        deviceId = deviceId,
                        dataType = dataType.key,
                        finishedAt = syncNow,
                        error = result.message,
                        updatedAt = syncNow
                    )
                    SyncResult(false, 0, result.message)
                }
                // Stored as failed with "device_disconnected", yet returned as the same skipped
                // result used when the connection check fails.
                RingResult.Disconnected -> {
                    val syncNow = System.currentTimeMillis()
                    syncRecordDao.markFailed(deviceId, dataType.key, syncNow, "device_disconnected", syncNow)
                    disconnectedSkipResult()
                }
                RingResult.Busy -> {
                    val syncNow = System.currentTimeMillis()
                    syncRecordDao.markFailed(deviceId, dataType.key, syncNow, "busy", syncNow)
                    SyncResult(false, 0, "busy", skipped = true)
                }
                RingResult.Cancelled -> {
                    val syncNow = System.currentTimeMillis()
                    syncRecordDao.markFailed(deviceId, dataType.key, syncNow, "cancelled", syncNow)
                    SyncResult(false, 0, "cancelled")
                }
            }
        }
    }

    /**
     * Reads first and inserts only when no row exists, with createdAt and updatedAt both set to
     * now. The id format matches the single-type lock key.
     */
    private suspend fun ensureRecordExists(deviceId: String, dataType: SyncDataType, now: Long) {
        val existing = syncRecordDao.get(deviceId, dataType.key)
        if (existing != null) return
        syncRecordDao.insertIfAbsent(
            DataSyncRecordEntity(
                id = "${deviceId}_${dataType.key}",
                deviceId = deviceId,
                dataType = dataType.key,
                createdAt = now,
                updatedAt = now
            )
        )
    }

    /**
     * Lists the types an automatic sweep should pull, and returns an empty list during sport or
     * measurement. A type is dropped when its policy requires a capability that is not supported.
     * Otherwise it is due when it has no valid throttle success or its last one is older than
     * autoSyncIntervalMs. With a 60,000 ms interval, a valid success 60,000 ms ago is still
     * skipped (<=), while one 60,001 ms ago is due.
     */
    suspend fun autoSyncCheck(deviceId: String): List<SyncDataType> {
        activeSportSkipResult("autoSyncCheck")?.let { return emptyList() }
        measuringSkipResult("autoSyncCheck")?.let { return emptyList() }
        val needs = mutableListOf<SyncDataType>()
        // SPORT_RAW history is not pulled automatically.
        val autoTypes = SyncDataType.values().filter {
            it != SyncDataType.SPORT_RAW
        }
        val capabilitySnapshot = loadCapabilitySnapshotForSync(deviceId, "autoSyncCheck")
        // Errors are caught per type, so a DAO or policy failure drops only that type from the
        // list.
        for (type in autoTypes) {
            try {
                val policy = SyncPolicies.get(type)
                val requiredCapability = policy.requiresCapability
                // Without a capability snapshot, types that need a capability are skipped.
                if (requiredCapability != null &&
                    (capabilitySnapshot == null ||
                        !isSupported(capabilitySnapshot, requiredCapability))
                ) {
                    AppLogger.d(
                        TAG,
                        "auto sync skip ${type.key}: capability ${requiredCapability.key}=${capabilitySnapshot?.get(requiredCapability)}"
                    )
                    continue
                }
                val record = syncRecordDao.get(deviceId, type.key)
                // A row whose last run left an error or zero records gives null here, so that type
                // is due at once.
                val lastSuccessAt = record?.let { validThrottleSuccessAt(it) }
                val now = System.currentTimeMillis()
                if (lastSuccessAt != null && now - lastSuccessAt <= policy.autoSyncIntervalMs) continue
                needs.add(type).also { AppLogger.d(TAG, "auto sync needed: ${type.key}") }
            } catch (e: Exception) {
                AppLogger.e(TAG, "autoSyncCheck error for ${type.key}", e)
            }
        }
        return needs
    }

    /**
     * 自动同步（无时间参数）
     * 设备断开时停止处理剩余的数据类型。
     * @return 每个数据类型的同步结果
     */
    suspend fun autoSyncAll(userId: Long, deviceId: String): Map<SyncDataType, SyncResult> {
        // Only sport returns a skip map here. A Measuring state makes autoSyncCheck return no
        // types, so the sweep ends with an empty map.
        activeSportSkipResults("autoSyncAll")?.let { return it }

        val persister = dataPersister
        if (persister == null) {
            AppLogger.w(TAG, "autoSyncAll skipped: no dataPersister configured")
            return emptyMap()
        }

        // 获取或创建当前设备的锁
        val lock = syncAllLocksLock.withLock {
            syncAllLocks.getOrPut(deviceId) { Mutex() }
        }

        // tryLock 失败则直接返回空结果
        if (!lock.tryLock()) {
            AppLogger.w(TAG, "autoSyncAll skipped: sync already in progress for device=$deviceId")
            return emptyMap()
        }

        // Set after the lock is won and before try, then cleared in finally together with unlock.
        _isSyncing.value = true
        try {
            val results = mutableMapOf<SyncDataType, SyncResult>()
            // autoSyncCheck runs under the device lock, so no other sweep on this device runs
            // between the throttle decision and the sweep that follows it.
            val needsSync = autoSyncCheck(deviceId)
            if (needsSync.isEmpty()) {
                AppLogger.d(TAG, "autoSyncAll: no types need sync")
                return results
            }
            AppLogger.d(TAG, "autoSyncAll start: ${needsSync.size} types need sync")
            for (type in needsSync) {
                try {
                    // Connection is checked before each type. The first disconnect stores a
                    // skipped result and ends the loop, leaving later due types without entries.
                    if (isConnectedToDevice(deviceId)) {
                        val result = autoSyncByType(userId, deviceId, type, persister)
                        results[type] = result
                    } else {
                        AppLogger.d(
                            TAG,
                            "autoSyncAll stop before ${type.key}: device not connected, state=${connectionState.value}",
                        )
                        results[type] = disconnectedSkipResult()
                        break
                    }
                } catch (e: Exception) {
                    // An exception from one type is stored as a failure for that type, and the
                    // loop continues with the next.
                    AppLogger.e(TAG, "autoSyncByType error for ${type.key}", e)
                    results[type] = SyncResult(false, 0, e.message)
                }
            }
            AppLogger.i(
                TAG,
                "autoSyncAll done: ${results.size} types processed, ${formatSyncResultsForLog(results)}",
            )
            return results
        } finally {
            _isSyncing.value = false
            lock.unlock()
        }
    }

    /**
     * Routes a sync request by data type: each type goes to its matching synchronizer call.
     * Blood oxygen and raw sport data have no direct fetch and return a fixed result.
     */
    private suspend fun autoSyncByType(
        userId: Long,
        deviceId: String,
        dataType: SyncDataType,
        persister: SyncDataPersister
    ): SyncResult {
        // The when has no else branch, so a new SyncDataType value needs a branch here, and in
        // syncAllByType, before the code compiles.
        return when (dataType) {
            // Each type pairs its newest-record extractor with a persister writer bound to the
            // user and device.
            SyncDataType.STEPS -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                syncBlock = { dataSynchronizer.syncSteps() },
                extractDeviceRecordAt = AutoSyncStepsLatestTimestamp,
                writeToDb = AutoSyncStepsPersister(persister, userId, deviceId)
            )

            SyncDataType.REALTIME_ACTIVITY -> syncRealtimeActivityRequest(
                deviceId = deviceId,
                dataType = dataType
            )

            SyncDataType.SLEEP -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                syncBlock = { dataSynchronizer.syncSleep() },
                extractDeviceRecordAt = AutoSyncSleepLatestTimestamp,
                writeToDb = AutoSyncSleepPersister(persister, userId, deviceId)::invoke
            )

            SyncDataType.HEART_RATE -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                syncBlock = { dataSynchronizer.syncHeartRate() },
                extractDeviceRecordAt = AutoSyncHeartRateLatestTimestamp,
                writeToDb = AutoSyncHeartRatePersister(persister, userId, deviceId)
            )

            // BLOOD_OXYGEN is among autoSyncCheck's candidates, so an automatic sweep can reach
            // this branch and store a successful skip for it.
            SyncDataType.BLOOD_OXYGEN -> SyncResult(success = true, recordCount = 0, skipped = true)

            SyncDataType.BLOOD_PRESSURE -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                syncBlock = { dataSynchronizer.syncBloodPressure() },
                extractDeviceRecordAt = AutoSyncBloodPressureLatestTimestamp,
                writeToDb = AutoSyncBloodPressurePersister(persister, userId, deviceId)
            )

            SyncDataType.PRESSURE -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                syncBlock = { dataSynchronizer.syncPressure() },
                extractDeviceRecordAt = AutoSyncPressureLatestTimestamp,
                writeToDb = AutoSyncPressurePersister(persister, userId, deviceId)
            )

            SyncDataType.COMPOSITE -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                syncBlock = { dataSynchronizer.syncComposite() },
                extractDeviceRecordAt = AutoSyncCompositeLatestTimestamp,
                writeToDb = AutoSyncCompositePersister(persister, userId, deviceId)
            )

            SyncDataType.SPOT_METRICS -> syncSingleTypeRaw(
                deviceId = deviceId,
                dataType = dataType,
                syncBlock = { dataSynchronizer.syncSpotMetrics() },
                extractDeviceRecordAt = AutoSyncSpotMetricsLatestTimestamp,
                writeToDb = AutoSyncSpotMetricsPersister(persister, userId, deviceId)
            )

            SyncDataType.SPORT_RAW -> SyncResult(success = true, recordCount = 0, skipped = true)
        }
    }

    /**
     * **开屏自动同步：Home-first 顺序**
     *
     * - 先同步首页核心类型（步数 / 实时活动 / 睡眠），再同步其余类型
     * - 被开关过滤的类型记为跳过，不影响其他类型
     * - 首页核心类型全部有结果后立即结束首页数据同步状态
     * - 同一设备已有同步进行时（tryLock 失败）直接跳过
     */
    suspend fun autoSyncHomeFirst(
        userId: Long,
        deviceId: String
    ): Map<SyncDataType, SyncResult> {
        // 运动会话中跳过自动开屏同步
        activeSportSkipResults("autoSyncHomeFirst")?.let { return it }
        // A null persister returns before the lock is taken, so the flags are not touched on this
        // path.
        val persister = dataPersister
        if (persister == null) {
            AppLogger.w(TAG, "autoSyncHomeFirst skipped: no dataPersister configured")
            return emptyMap()
        }
        // Mutex 串行化；tryLock 失败直接 skip
        val lock = syncAllLocksLock.withLock {
            syncAllLocks.getOrPut(deviceId) { Mutex() }
        }
        if (!lock.tryLock()) {
            AppLogger.w(TAG, "autoSyncHomeFirst skipped: sync already in progress for device=$deviceId")
            return emptyMap()
        }
        // Unlike autoSyncAll, this sweep does not call autoSyncCheck. Throttling and capability
        // are applied per type through shouldAutoSyncTypeWithReason.
        return try {
            _isSyncing.value = true
            _homeDataSyncing.value = true
            val results = linkedMapOf<SyncDataType, SyncResult>()

            // 先加载 capability 快照；未就绪则推迟本次同步
            val precomputedCaps = loadCapabilitySnapshotForSync(deviceId, "autoSyncHomeFirst")
                ?: run {
                    // This return leaves the whole function from inside run, so the finally block
                    // still clears both flags and unlocks. homeDataSyncing is cleared without an
                    // event.
                    AppLogger.w(TAG, "autoSyncHomeFirst deferred: capability snapshot not ready, device=$deviceId")
                    return emptyMap()
                }

            // notifyHomeDataIfReady waits on this list while finishHomeDataSync checks
            // homeDataTypes, and both hold the same three types.
            val homeFirstTypes = listOf(
                SyncDataType.STEPS,
                SyncDataType.REALTIME_ACTIVITY,
                SyncDataType.SLEEP
            )
            // homeDataNotified 标记是否已调用 finishHomeDataSync，保证只调用一次
            val homeDataNotified = Ref.BooleanRef()
            // Calls finishHomeDataSync once, either when all three home types have a result or
            // when allDone forces it.
            fun notifyHomeDataIfReady(
                allDone: Boolean = false
            ) {
                if (homeDataNotified.element) return
                val primaryResolved = allDone || homeFirstTypes.all { it in results }
                if (!primaryResolved) return
                homeDataNotified.element = true
                finishHomeDataSync(results)
            }
            // Same eight types in the same order as syncAllTypes, built locally.
            val allTypesToSync = homeFirstTypes + listOf(
                SyncDataType.HEART_RATE,
                SyncDataType.BLOOD_PRESSURE,
                SyncDataType.PRESSURE,
                SyncDataType.COMPOSITE,
                SyncDataType.SPOT_METRICS
            )

            AppLogger.d(TAG, "autoSyncHomeFirst start: ${allTypesToSync.size} types, device=${AppLogger.maskMac(deviceId)}, user=$userId")

            for (dt in allTypesToSync) {
                val start = System.currentTimeMillis()
                // 阶段 1 前置校验：每个类型前都要判连接——断连后立即停止后续类型
                if (!isConnectedToDevice(deviceId)) {
                    AppLogger.d(
                        TAG,
                        "autoSyncHomeFirst stop before ${dt.key}: device not connected, state=${connectionState.value}"
                    )
                    // Once the home types are past, the notification has already fired, so calling
                    // it at a later type does nothing.
                    results[dt] = disconnectedSkipResult()
                    // 断开时若当前是首页核心类型，直接结束首页数据同步
                    notifyHomeDataIfReady(allDone = dt in homeFirstTypes)
                    break
                }
                // 阶段 2 开关过滤，传入预先加载的 capability 快照
                val (shouldSync, reason) = shouldAutoSyncTypeWithReason(deviceId, dt, precomputedCaps)
                // A false decision carries a capability or throttle reason. It becomes the skip
                // error and, being a skip, still counts as resolved for the home check.
                if (!shouldSync) {
                    results[dt] = SyncResult(success = false, recordCount = 0, error = reason, skipped = true)
                    AppLogger.d(
                        TAG,
                        "autoSyncHomeFirst ${dt.key}: skipped, reason=$reason (${System.currentTimeMillis() - start}ms)"
                    )
                    // 每个类型结果就绪后立即评估首页回调，不等剩余类型
                    notifyHomeDataIfReady()
                    continue
                }
                // No try surrounds this call, so an exception that escapes it ends the sweep, with
                // finally still resetting the flags and unlocking.
                val result = autoSyncByType(userId, deviceId, dt, persister)
                results[dt] = result
                // 每个类型结果就绪后立即评估首页回调，不等剩余类型
                notifyHomeDataIfReady()
                AppLogger.d(
                    TAG,
                    "autoSyncHomeFirst ${dt.key}: ${System.currentTimeMillis() - start}ms, ${formatSyncResultForLog(result)}"
                )
            }

            // 循环外兜底：无论核心类型是否全部有结果，都结束首页数据同步（已结束则无操作）
            notifyHomeDataIfReady(allDone = true)
            AppLogger.i(
                TAG,
                "autoSyncHomeFirst done: ${results.size} types processed, ${formatSyncResultsForLog(results)}"
            )
            results
        } finally {
            _isSyncing.value = false
            _homeDataSyncing.value = false
            lock.unlock()
        }
    }

    /**
     * 直接委托给 [shouldAutoSyncTypeWithReason]，只返回 Boolean。
     */
    private suspend fun shouldAutoSyncType(
        deviceId: String,
        dataType: SyncDataType
    ): Boolean = shouldAutoSyncTypeWithReason(deviceId, dataType).first

    /**
     * Decides one type for autoSyncHomeFirst and returns the reason with the decision. SPORT_RAW
     * is always refused. A supplied snapshot is used as given, and one is loaded only when none is
     * passed and the type needs a capability. Throttling matches autoSyncCheck: elapsed time must
     * exceed autoSyncIntervalMs. With 60,000 ms, an elapsed 59,000 ms gives "throttled(59000ms <
     * 60000ms)".
     */
    private suspend fun shouldAutoSyncTypeWithReason(
        deviceId: String,
        dataType: SyncDataType,
        capabilitySnapshot: Map<CapabilityFunction, CapabilityState>? = null
    ): Pair<Boolean, String> {
        if (dataType == SyncDataType.SPORT_RAW) return false to "sport_raw_not_supported"
        val policy = SyncPolicies.get(dataType)
        val requiredFunction = policy.requiresCapability
        if (requiredFunction != null) {
            val snapshot = capabilitySnapshot
                ?: loadCapabilitySnapshotForSync(deviceId, "shouldAutoSyncType:${dataType.key}")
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
        
        // No valid success (never synced, last run errored, or zero records) means sync now, with
        // an empty reason.
        if (lastSuccessAt == null) return true to ""
        val elapsed = now - lastSuccessAt
        return if (elapsed > policy.autoSyncIntervalMs) {
            true to ""
        } else {
            false to "throttled(${elapsed}ms < ${policy.autoSyncIntervalMs}ms)"
        }
    }

    /**
     * Returns null instead of throwing when loadOrDetect fails, so callers treat a failed lookup
     * the same as a missing snapshot. The log counts entries in each state.
     */
    private suspend fun loadCapabilitySnapshotForSync(
        deviceId: String,
        reason: String
    ): Map<CapabilityFunction, CapabilityState>? {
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

    /**
     * Only SUPPORTED passes. A missing key, UNKNOWN or UNSUPPORTED all count as unsupported.
     */
    private fun isSupported(
        snapshot: Map<CapabilityFunction, CapabilityState>,
        function: CapabilityFunction
    ): Boolean = snapshot[function] == CapabilityState.SUPPORTED

    /**
     * True only when the state is Connected and its device matches deviceId ignoring case, so a
     * ring connected under a different id counts as disconnected for this sync.
     */
    private fun isConnectedToDevice(deviceId: String): Boolean {
        val connected = connectionState.value as? BleConnectionState.Connected ?: return false
        // Fall back to the MAC address when the connected device has no device id.
        val connectedDeviceId = connected.device.deviceId.ifBlank { connected.device.mac ?: "" }
        return connectedDeviceId.equals(deviceId, ignoreCase = true)
    }

    /**
     * Shared result for a missing connection: a skip rather than a failure, with error
     * "device_disconnected".
     */
    private fun disconnectedSkipResult(): SyncResult {
        return SyncResult(
            success = false,
            recordCount = 0,
            error = "device_disconnected",
            skipped = true
        )
    }

    /**
     * Throttling gate: a record counts only if its last run left no error and stored at least one
     * record. Example: lastRecordCount 0 after an empty pull returns null, so the type is due
     * again. lastRecordCount 5 with no error returns lastSuccessAt, which may itself be null.
     */
    internal fun validThrottleSuccessAt(record: DataSyncRecordEntity): Long? {
        if (!record.lastError.isNullOrEmpty() || record.lastRecordCount <= 0) return null
        return record.lastSuccessAt
    }

    /**
     * skipped takes precedence over success, so SyncResult(true, 0, skipped = true) logs
     * status=skipped. A null or blank error adds no reason.
     */
    private fun formatSyncResultForLog(result: SyncResult): String {
        val status = when {
            result.skipped -> "skipped"
            result.success -> "success"
            else -> "fail"
        }
        val reason = result.error?.takeIf { it.isNotBlank() }?.let { ", reason=$it" } ?: ""
        return "status=$status, records=${result.recordCount}$reason"
    }

    /**
     * Each result falls into exactly one bucket. Example: one success of 12 records, two skips and
     * one failure log success=1, skipped=2, failed=1, records=12.
     */
    private fun formatSyncResultsForLog(results: Map<SyncDataType, SyncResult>): String {
        val success = results.values.count { it.success && !it.skipped }
        val skipped = results.values.count { it.skipped }
        val failed = results.values.count { !it.success && !it.skipped }
        return "success=$success, skipped=$skipped, failed=$failed, records=${results.values.sumOf { it.recordCount }}"
    }

    companion object {
        private const val TAG = "SyncCoordinator"
    }
}
