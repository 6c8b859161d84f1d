/*
 * Pulls history records off the ring through two injected suspend functions and converts them into
 * typed records, reporting every outcome as a Result. Each sync for one type passes a numeric SDK
 * code and a name to historyQuery, flattens the returned map with YcRawDataMapper.extractDataList
 * and hands the rows to a mapper for that type. Any RingResult other than success becomes
 * Result.Failure with a fixed code: the device's code (or -1) for Failed, -2 timeout, -3
 * disconnected, -4 busy, -5 cancelled. syncAll runs six of these syncs in turn and collects their
 * counts in a SyncSummary. deleteSyncedHistory asks the device to delete history for the types
 * that have a delete code.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.error.ErrorMapper
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingDataSynchronizer
import com.oblafen.ring.data.ble.contract.SyncSummary
import com.oblafen.ring.data.ble.model.BleBloodOxygenRecord
import com.oblafen.ring.data.ble.model.BleBloodPressureRecord
import com.oblafen.ring.data.ble.model.BleCompositeRecord
import com.oblafen.ring.data.ble.model.BleHeartRateRecord
import com.oblafen.ring.data.ble.model.BlePressureRecord
import com.oblafen.ring.data.ble.model.BleSleepSession
import com.oblafen.ring.data.ble.model.BleSpotMetricRecord
import com.oblafen.ring.data.ble.model.BleStepRecord
import kotlin.coroutines.cancellation.CancellationException

// SDK data-type codes used when deleting synced history from the device
internal fun SyncDataType.toDeleteDataType(): Int? = when (this) {
    // The delete codes differ from the query codes used for the same types in the sync methods
    // below. A null result marks a type whose history cannot be deleted. The when has no else, so
    // adding a SyncDataType constant forces a choice here.
    SyncDataType.STEPS -> 1344
    SyncDataType.SLEEP -> 1345
    SyncDataType.HEART_RATE -> 1346
    SyncDataType.BLOOD_PRESSURE -> 1347
    SyncDataType.PRESSURE -> 1358
    SyncDataType.COMPOSITE -> 1348
    SyncDataType.SPOT_METRICS -> 1356
    // These three have no delete code; BLOOD_OXYGEN can still be queried through syncBloodOxygen.
    SyncDataType.BLOOD_OXYGEN,
    SyncDataType.REALTIME_ACTIVITY,
    SyncDataType.SPORT_RAW -> null
}

/**
 * Both functions take an SDK data-type code plus a readable name. The synchronizer never calls the
 * SDK itself, so timeout, busy and disconnect outcomes arrive only as RingResult values from these
 * functions.
 */
class YcDataSynchronizer(
    private val historyQuery: suspend (Int, String) -> RingResult<HashMap<*, *>>,
    private val historyDelete: suspend (Int, String) -> RingResult<Boolean>
) : RingDataSynchronizer {

    companion object {
        private const val TAG = "YcDataSynchronizer"
    }

    /**
     * Set true only by syncAll. It is cleared at the end of syncAll or when a sync for one type is
     * cancelled. Calling a single sync method on its own never sets it.
     */
    private var _isSyncing = false
    override fun isSyncing(): Boolean = _isSyncing

    /**
     * Each sync method only binds a query code and a log name to a mapper; all result handling
     * lives in syncSingleType.
     */
    override suspend fun syncHeartRate(): Result<List<BleHeartRateRecord>> =
        syncSingleType(1286, "heart_rate") {
            YcRawDataMapper.mapHeartRateList(it)
        }

    override suspend fun syncBloodOxygen(): Result<List<BleBloodOxygenRecord>> =
        syncSingleType(1306, "blood_oxygen") {
            YcRawDataMapper.mapBloodOxygenList(it)
        }

    override suspend fun syncBloodPressure(): Result<List<BleBloodPressureRecord>> =
        syncSingleType(1288, "blood_pressure") {
            YcRawDataMapper.mapBloodPressureList(it)
        }

    override suspend fun syncPressure(): Result<List<BlePressureRecord>> =
        syncSingleType(1331, "pressure") {
            YcRawDataMapper.mapPressureList(it)
        }

    override suspend fun syncSteps(): Result<List<BleStepRecord>> =
        syncSingleType(1282, "steps") {
            YcRawDataMapper.mapStepList(it)
        }

    override suspend fun syncSleep(): Result<List<BleSleepSession>> =
        syncSingleType(1284, "sleep") {
            YcRawDataMapper.mapSleep(it)
        }

    override suspend fun syncComposite(): Result<List<BleCompositeRecord>> =
        syncSingleType(1289, "composite") {
            YcRawDataMapper.mapCompositeList(it)
        }

    /**
     * This path does not go through syncSingleType. It logs nothing, its timeout message leaves
     * out the duration, and it does not touch the syncing flag.
     */
    override suspend fun syncSpotMetrics(): Result<List<BleSpotMetricRecord>> {
        return try {
            when (val result = historyQuery(1327, "spot_metrics")) {
                is RingResult.Success -> {
                    val rawList = YcRawDataMapper.extractDataList(result.data)
                    Result.success(YcRawDataMapper.mapSpotMetrics(rawList))
                }
                is RingResult.Failed -> Result.Failure(ErrorMapper.fromSdkError(result.code ?: -1, result.message))
                is RingResult.Timeout -> Result.Failure(ErrorMapper.fromSdkError(-2, "sync spot_metrics timeout"))
                RingResult.Disconnected -> Result.Failure(ErrorMapper.fromSdkError(-3, "device disconnected"))
                RingResult.Busy -> Result.Failure(ErrorMapper.fromSdkError(-4, "command queue busy"))
                RingResult.Cancelled -> Result.Failure(ErrorMapper.fromSdkError(-5, "cancelled"))
            }
        } catch (e: Exception) {
            Result.Failure(ErrorMapper.fromThrowable(e))
        }
    }

    override suspend fun deleteSyncedHistory(dataType: SyncDataType): Result<Boolean> {
        // toDeleteDataType returns null for types with no delete code. The elvis branch then
        // returns a Failure with code -1 and a message naming the type's key, before any device
        // call.
        val resolvedDataType = dataType.toDeleteDataType()
            ?: return ErrorMapper.fromSdkError(-1, "delete history not supported for ${dataType.key}").let {
                return Result.Failure(it)
            }
        return try {
            AppLogger.d(TAG, "delete ${dataType.key} history start via command queue, dataType=$resolvedDataType")
            when (val result = historyDelete(resolvedDataType, dataType.key)) {
                is RingResult.Success -> if (result.data) {
                    AppLogger.d(TAG, "delete ${dataType.key} history done")
                    Result.success(true)
                } else {
                    // The device answered but reported no deletion. This counts as a failure with
                    // code -1, the same code used for a Failed response that has no code of its
                    // own.
                    Result.Failure(ErrorMapper.fromSdkError(-1, "delete ${dataType.key} history returned false"))
                }
                is RingResult.Failed -> Result.Failure(ErrorMapper.fromSdkError(result.code ?: -1, result.message))
                is RingResult.Timeout -> Result.Failure(ErrorMapper.fromSdkError(-2, "delete ${dataType.key} history timeout: ${result.timeoutMillis}ms"))
                RingResult.Disconnected -> Result.Failure(ErrorMapper.fromSdkError(-3, "delete ${dataType.key} history failed: device disconnected"))
                RingResult.Busy -> Result.Failure(ErrorMapper.fromSdkError(-4, "delete ${dataType.key} history failed: command queue busy"))
                RingResult.Cancelled -> Result.Failure(ErrorMapper.fromSdkError(-5, "delete ${dataType.key} history cancelled"))
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "delete ${dataType.key} history exception", e)
            Result.Failure(ErrorMapper.fromThrowable(e))
        }
    }

    /**
     * Always returns Result.success. A failure for one type goes into errors as a "name: error"
     * string and leaves that type's count at 0, so callers must read errors to detect problems.
     * Composite and spot metrics are not part of this run.
     */
    override suspend fun syncAll(): Result<SyncSummary> {
        _isSyncing = true
        val errors = mutableListOf<String>()
        var heartRateCount = 0
        var bloodOxygenCount = 0
        var bloodPressureCount = 0
        var pressureCount = 0
        var stepCount = 0
        var sleepCount = 0

        // The types run one after another in this fixed order, and a failure in one does not stop
        // the rest. Example: if only sleep fails, the summary has sleepSessionCount 0 and a single
        // errors entry beginning with "sleep: ".
        syncHeartRate().let {
            when (it) {
                is Result.Success -> heartRateCount = it.data.size
                is Result.Failure -> errors.add("heart_rate: ${it.error}")
            }
        }
        syncBloodOxygen().let {
            when (it) {
                is Result.Success -> bloodOxygenCount = it.data.size
                is Result.Failure -> errors.add("blood_oxygen: ${it.error}")
            }
        }
        syncBloodPressure().let {
            when (it) {
                is Result.Success -> bloodPressureCount = it.data.size
                is Result.Failure -> errors.add("blood_pressure: ${it.error}")
            }
        }
        syncPressure().let {
            when (it) {
                is Result.Success -> pressureCount = it.data.size
                is Result.Failure -> errors.add("pressure: ${it.error}")
            }
        }
        syncSteps().let {
            when (it) {
                is Result.Success -> stepCount = it.data.size
                is Result.Failure -> errors.add("steps: ${it.error}")
            }
        }
        syncSleep().let {
            when (it) {
                is Result.Success -> sleepCount = it.data.size
                is Result.Failure -> errors.add("sleep: ${it.error}")
            }
        }

        // Reached only when no call threw; a CancellationException from syncSingleType clears the
        // flag on its own path.
        _isSyncing = false
        val summary = SyncSummary(
            heartRateCount = heartRateCount,
            bloodOxygenCount = bloodOxygenCount,
            bloodPressureCount = bloodPressureCount,
            pressureCount = pressureCount,
            stepCount = stepCount,
            sleepSessionCount = sleepCount,
            errors = errors
        )
        AppLogger.i(TAG, "syncAll done: hr=$heartRateCount, spo2=$bloodOxygenCount, bp=$bloodPressureCount, " +
                "pressure=$pressureCount, steps=$stepCount, sleep=$sleepCount, errors=${errors.size}")
        return Result.success(summary)
    }

    /**
     * Shared path for the syncs of one type: query, extract rows, log each row's keys at trace
     * level, then map. The mapper is called even for an empty list, and its output is returned
     * unchanged as the success value.
     */
    private suspend fun <T> syncSingleType(
        dataType: Int,
        typeName: String,
        mapper: (List<Map<String, Any>>) -> List<T>
    ): Result<List<T>> {
        return try {
            AppLogger.d(TAG, "sync $typeName start via command queue, dataType=$dataType")
            when (val result = historyQuery(dataType, typeName)) {
                is RingResult.Success -> {
                    val rawList = YcRawDataMapper.extractDataList(result.data)
                    AppLogger.d(TAG, "sync $typeName: SDK原始数据 ${rawList.size} 条")
                    // Logs only the keys and field count of each raw row, not its values.
                    rawList.forEachIndexed { i, m ->
                        AppLogger.trace(TAG, "sync $typeName: raw[$i] keys=${m.keys}, fieldCount=${m.size}")
                    }
                    val records = mapper(rawList)
                    AppLogger.d(TAG, "sync $typeName done: ${records.size} records")
                    Result.success(records)
                }
                is RingResult.Failed -> {
                    AppLogger.w(TAG, "sync $typeName failed via queue: ${result.message}")
                    // A Failed result without its own code falls back to -1.
                    Result.Failure(ErrorMapper.fromSdkError(result.code ?: -1, result.message))
                }
                is RingResult.Timeout -> {
                    // Example: a 5000 ms timeout while syncing heart_rate yields "sync heart_rate
                    // timeout: 5000ms" with code -2.
                    val message = "sync $typeName timeout: ${result.timeoutMillis}ms"
                    AppLogger.w(TAG, message)
                    Result.Failure(ErrorMapper.fromSdkError(-2, message))
                }
                RingResult.Disconnected -> {
                    val message = "sync $typeName failed: device disconnected"
                    AppLogger.w(TAG, message)
                    Result.Failure(ErrorMapper.fromSdkError(-3, message))
                }
                RingResult.Busy -> {
                    val message = "sync $typeName failed: command queue busy"
                    AppLogger.w(TAG, message)
                    Result.Failure(ErrorMapper.fromSdkError(-4, message))
                }
                RingResult.Cancelled -> {
                    val message = "sync $typeName cancelled"
                    AppLogger.w(TAG, message)
                    Result.Failure(ErrorMapper.fromSdkError(-5, message))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate, so it is rethrown instead of becoming a Failure.
            // Clearing the flag first keeps isSyncing from staying true when syncAll is cancelled
            // partway. This clause must stay before the Exception catch, because
            // CancellationException is itself an Exception.
            _isSyncing = false
            throw e
        } catch (e: Exception) {
            // Any other exception, including one thrown by extractDataList or the mapper, becomes
            // a Failure through fromThrowable rather than escaping.
            AppLogger.e(TAG, "sync $typeName exception", e)
            Result.Failure(ErrorMapper.fromThrowable(e))
        }
    }
}
