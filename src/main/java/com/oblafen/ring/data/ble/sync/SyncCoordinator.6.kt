package com.oblafen.ring.data.ble.sync

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.model.BleConnectionState
import com.oblafen.ring.data.ble.model.SyncDataType
import com.oblafen.ring.data.local.dao.DataSyncRecordDao
import com.oblafen.ring.data.local.entity.DataSyncRecordEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Coordinates data sync with the ring and records each attempt and its outcome per device and data
 * type in the sync record table.
 */
class SyncCoordinator(
    private val syncRecordDao: DataSyncRecordDao,
    private val connectionState: StateFlow<BleConnectionState>,
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope,
    private val realtimeActivityRequester: (suspend (String) -> RingResult<Boolean>)? = null
) {

    /**
     * Sends a realtime activity request and records its outcome. Returns a skipped result without
     * touching the table while sport or measuring is active, or when no requester was supplied.
     */
    private suspend fun syncRealtimeActivityRequest(
        deviceId: String,
        dataType: SyncDataType
    ): SyncResult {
        activeSportSkipResult("sync ${dataType.key}")?.let { return it }
        measuringSkipResult("sync ${dataType.key}")?.let { return it }

        val requester = realtimeActivityRequester
        if (requester == null) {
            AppLogger.w(TAG, "sync ${dataType.key} skipped: realtime activity requester not configured")
            return SyncResult(false, 0, "requester_not_configured", skipped = true)
        }
        val now = System.currentTimeMillis()
        // Connection is checked on the IO dispatcher right before the request, so a drop during
        // the earlier checks still skips the request.
        return withContext(dispatcherProvider.io) {
            if (!isConnectedToDevice(deviceId)) {
                AppLogger.d(
                    TAG,
                    "skip ${dataType.key}: device not connected, state=${connectionState.value}"
                )
                return@withContext disconnectedSkipResult()
            }
            // The mark calls below need a row for this device and type, so the row is created
            // first if absent.
            ensureRecordExists(deviceId, dataType, now)
            syncRecordDao.markAttempt(deviceId, dataType.key, now, now)
            val syncStart = System.currentTimeMillis()
            when (val result = requester(deviceId)) {
                is RingResult.Success -> {
                    val successAt = System.currentTimeMillis()
                    syncRecordDao.markSuccess(
                        deviceId = deviceId,
                        dataType = dataType.key,
                        now = successAt,
                        lastSuccessAt = successAt,
                        lastLogicalSuccessAt = successAt,
                        sessionCount = 1,
                        updatedAt = successAt
                    )
                    AppLogger.d(TAG, "  [${dataType.key}] Real_UploadSport requested: ${successAt - syncStart}ms")
                    SyncResult(true, 1, now = successAt)
                }
                is RingResult.Timeout -> {
                    val syncNow = System.currentTimeMillis()
                    // An uncertain timeout may still have reached the ring, so it is recorded and
                    // returned as a success with one session.
                    if (result.stateUncertain) {
                        syncRecordDao.markSuccess(
                            deviceId = deviceId,
                            dataType = dataType.key,
                            now = syncNow,
                            lastSuccessAt = syncNow,
                            lastLogicalSuccessAt = syncNow,
                            sessionCount = 1,
                            updatedAt = syncNow
                        )
                        AppLogger.w(TAG, "  [${dataType.key}] Real_UploadSport timeout but state uncertain: ${result.errorMessage()}")
                        SyncResult(true, 1, result.errorMessage(), now = syncNow)
                    } else {
                        syncRecordDao.markFailed(
                            deviceId = deviceId,
                            dataType = dataType.key,
                            now = syncNow,
                            errorMessage = result.errorMessage(),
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
                        now = syncNow,
                        errorMessage = result.message,
                        updatedAt = syncNow
                    )
                    SyncResult(false, 0, result.message)
                }
                RingResult.Disconnected -> {
                    val syncNow = System.currentTimeMillis()
                    syncRecordDao.markFailed(deviceId, dataType.key, syncNow, "device_disconnected", syncNow)
                    // Recorded as a failure, but the caller gets the same result as the
                    // pre-request disconnect check.
                    disconnectedSkipResult()
                }
                RingResult.Busy -> {
                    val syncNow = System.currentTimeMillis()
                    syncRecordDao.markFailed(deviceId, dataType.key, syncNow, "busy", syncNow)
                    // Busy is recorded as a failure yet returned as skipped.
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

    private suspend fun ensureRecordExists(deviceId: String, dataType: SyncDataType, now: Long) {
        val existing = syncRecordDao.get(deviceId, dataType.key)
        if (existing != null) return
        // The id joins device and type, e.g. "dev1" and "k" give "dev1_k".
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
     * Returns the data types due for automatic sync. Returns an empty list while sport or
     * measuring is active.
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
        for (type in autoTypes) {
            try {
                val policy = SyncPolicies.get(type)
                val requiredCapability = policy.requiresCapability
                // Without a capability snapshot, types that need a capability are skipped.
                if (requiredCapability != null &&
                    (capabilitySnapshot == null ||
                        !capabilitySnapshot.isSupported(requiredCapability))
                ) {
                    AppLogger.d(
                        TAG,
                        "auto sync skip ${type.key}: capability ${requiredCapability.key}=${capabilitySnapshot?.get(requiredCapability)}"
                    )
                    continue
                }
                val record = syncRecordDao.get(deviceId, type.key)
                val lastSuccessAt = record?.validThrottleSuccessAt()
                val now = System.currentTimeMillis()
                // The bound is inclusive: with a 60000 ms interval, a success exactly 60000 ms ago
                // is still throttled.
                if (lastSuccessAt != null && now - lastSuccessAt <= policy.autoSyncIntervalMs) continue
                needs.add(type).also { AppLogger.d(TAG, "auto sync needed: ${type.key}") }
            } catch (e: Exception) {
                AppLogger.e(TAG, "autoSyncCheck error for ${type.key}", e)
            }
        }
        return needs
    }

}
