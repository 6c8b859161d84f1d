package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingDataSynchronizer
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.data.local.dao.DataSyncRecordDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

class SyncCoordinator(
    private val syncRecordDao: DataSyncRecordDao,
    private val dataSynchronizer: RingDataSynchronizer,
    private val connectionState: StateFlow<BleConnectionState>,
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
) {
    /**
     * Order is fixed: skip checks, connection check, attempt mark, SDK read, DB write, success
     * mark, then device history delete. A skipped or disconnected run writes no sync record.
     */
    private suspend fun <T> syncSingleTypeRaw(
        deviceId: String,
        dataType: SyncDataType,
        syncBlock: suspend () -> Result<List<T>>,
        extractDeviceRecordAt: (List<T>) -> Long?,
        writeToDb: suspend (List<T>) -> Unit,
    ): SyncResult {
        // These checks run before the IO switch and before any record is touched, so a skipped
        // sync leaves the stored attempt time unchanged.
        activeSportSkipResult("sync ${dataType.key}")?.let { return it }
        measuringSkipResult("sync ${dataType.key}")?.let { return it }
        val startedAt = System.currentTimeMillis()

        return withContext(dispatcherProvider.io) {
            // ✅ 防御性检查：连接断开则直接返回（不记为失败）
            if (!isConnectedToDevice(deviceId)) {
                AppLogger.d("SyncCoordinator", "skip ${dataType.key}: device not connected, state=${connectionState.value}")
                return@withContext disconnectedSkipResult()
            }
            ensureRecordExists(deviceId, dataType, startedAt)
            syncRecordDao.markAttempt(deviceId, dataType.key, startedAt, startedAt)
            try {
                val sdkStart = System.currentTimeMillis()
                when (val result = syncBlock()) {
                    is Result.Success -> {
                        val data = result.data
                        val sdkCost = System.currentTimeMillis() - sdkStart
                        // finishedAt is taken after the SDK read and before the DB write. Write
                        // time is never part of the stored timestamps, even on write failure.
                        val finishedAt = System.currentTimeMillis()

                        if (data.isEmpty()) {
                            AppLogger.d("SyncCoordinator", "  [${dataType.key}] SDK成功但无新数据: ${sdkCost}ms")
                            // Empty data still counts as success with a null record time and count
                            // 0, and no history delete is queued.
                            syncRecordDao.markSuccess(deviceId, dataType.key, finishedAt, finishedAt, null, 0, finishedAt)
                            return@withContext SyncResult(success = true, recordCount = 0)
                        }

                        val dbStart = System.currentTimeMillis()
                        // Failures in extractDeviceRecordAt and markSuccess also land in this
                        // catch and are stored as db_write_error.
                        try {
                            writeToDb(data)
                            val dbCost = System.currentTimeMillis() - dbStart
                            val totalCost = sdkCost + dbCost

                            AppLogger.d("SyncCoordinator", "  [${dataType.key}] 总耗时=${totalCost}ms (SDK读取=${sdkCost}ms, DB写入=${dbCost}ms, ${data.size}条)")

                            val dataRecordAt = extractDeviceRecordAt(data)
                            syncRecordDao.markSuccess(deviceId, dataType.key, finishedAt, finishedAt, dataRecordAt, data.size, finishedAt)
                            // The device history is cleared only after the rows are persisted and
                            // marked successful, so a failed write leaves the data on the ring for
                            // the next sync.
                            enqueueDeviceHistoryDeleteAfterPersist(deviceId, dataType)
                            SyncResult(success = true, recordCount = data.size, recordAt = dataRecordAt)
                        } catch (e: Exception) {
                            // Measured from sdkStart, so this covers the read plus the failed
                            // write.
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
                        val error = appErrorMessage(result.error)
                        AppLogger.w("SyncCoordinator", "  [${dataType.key}] SDK失败: ${sdkCost}ms, error=$error")
                        syncRecordDao.markFailed(deviceId, dataType.key, finishedAt, error, finishedAt)
                        SyncResult(success = false, recordCount = 0, error = error)
                    }
                }
            } catch (e: Exception) {
                val finishedAt = System.currentTimeMillis()
                AppLogger.e("SyncCoordinator", "sync ${dataType.key} exception", e)
                // A null message is stored as "exception", but the returned error stays null.
                syncRecordDao.markFailed(deviceId, dataType.key, finishedAt, e.message ?: "exception", finishedAt)
                SyncResult(success = false, recordCount = 0, error = e.message)
            }
        }
    }

    private fun appErrorMessage(error: AppError): String = when (error) {
        is AppError.Sdk -> error.message ?: "sdk_error"
        is AppError.Network -> error.message ?: "network_error"
        is AppError.Unknown -> error.throwable.message ?: "unknown_error"
        else -> error.toString()
    }

    /**
     * This runs detached in scope, so its outcome never affects the returned SyncResult. Sport,
     * measuring and connection are checked again because they may have changed since the write.
     * Failures are only logged.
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
}
