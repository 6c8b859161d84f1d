/*
 * Keeps local ring device records in step with a cloud sync server: binding a device, pushing its
 * current info, and queuing and replaying outbox entries for device summaries and calibrations.
 * Binding writes its progress into the local device row through DeviceDao (1 while the request
 * runs, 2 on success, 3 on failure), then pushes the device info once a server id exists. The
 * queue methods only write CloudOutboxEntity rows, and sendOutboxEntry later turns one row into an
 * API call using the server id stored on the device row. So a device must be bound before any of
 * its queued entries can be sent.
 */
package com.oblafen.ring.data.cloud

import com.google.gson.Gson
import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.local.dao.CloudOutboxDao
import com.oblafen.ring.data.local.dao.DeviceDao
import com.oblafen.ring.data.local.entity.CloudOutboxEntity
import com.oblafen.ring.data.local.entity.CloudOutboxEventType
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.remote.api.SyncServerDeviceApi
import com.oblafen.ring.data.remote.dto.BindDeviceData
import com.oblafen.ring.data.remote.dto.BindDeviceReq
import com.oblafen.ring.data.remote.dto.BloodPressureCalibrationReq
import com.oblafen.ring.data.remote.dto.BloodSugarCalibrationReq
import com.oblafen.ring.data.remote.dto.BrandData
import com.oblafen.ring.data.remote.dto.UpdateDeviceReq
import kotlinx.coroutines.withContext

class CloudDeviceRepository(
    private val deviceApi: SyncServerDeviceApi,
    private val deviceDao: DeviceDao,
    private val cloudOutboxDao: CloudOutboxDao,
    private val dispatcherProvider: DispatcherProvider,
) {
    companion object {
        private const val TAG = "CloudDeviceRepository"
    }

    /**
     * Bind device to cloud server.
     *
     * On success: updates local DB with serverDeviceId and binding status 2.
     * On a server error or exception: sets binding status 3.
     *
     * @return Result with BindDeviceData on success, or failure with exception
     */
    suspend fun bindDevice(device: DeviceEntity): Result<BindDeviceData> = withContext(dispatcherProvider.io) {
        try {
            // This check returns before any DAO write, so an unbound device keeps whatever binding
            // status it already had.
            if (!device.isBound) {
                return@withContext Result.failure(
                    CloudDeviceException("设备未绑定到用户")
                )
            }

            val request = BindDeviceReq(
                clientDeviceId = device.deviceId,
                macAddress = device.macAddress,
                name = device.name,
                model = device.model,
                firmwareVersion = device.firmwareVersion,
                hardwareVersion = device.hardwareVersion,
                sdkDeviceId = device.sdkDeviceId?.toLong(),
                clientUpdatedAt = device.updatedAt,
            )

            // Mark binding in progress
            deviceDao.updateCloudBinding(
                deviceId = device.deviceId,
                serverDeviceId = null,
                cloudBindingStatus = 1,
                updatedAt = System.currentTimeMillis(),
            )

            // An exception thrown by the call itself falls through to the generic catch below,
            // which records status 3.
            val response = deviceApi.bindDevice(request)
            // The server signals success with the string code "0". Any other code, including null,
            // takes the failure branch.
            if (response.code == "0") {
                // With code "0" but no data, binding is marked failed (3) with no server id.
                val data = response.data ?: run {
                    deviceDao.updateCloudBinding(
                        deviceId = device.deviceId,
                        serverDeviceId = null,
                        cloudBindingStatus = 3,
                        updatedAt = System.currentTimeMillis(),
                    )
                    return@withContext Result.failure(
                        CloudDeviceException("响应数据为空")
                    )
                }

                deviceDao.updateCloudBinding(
                    deviceId = device.deviceId,
                    serverDeviceId = data.serverDeviceId,
                    cloudBindingStatus = 2,
                    updatedAt = System.currentTimeMillis(),
                )

                // updateDeviceInfo refuses a device without a non-blank serverDeviceId, so the
                // passed-in entity is copied with the new id before the info push.
                val boundDevice = device.copy(
                    serverDeviceId = data.serverDeviceId,
                    cloudBindingStatus = 2,
                )
                // A failed info push after binding is only logged. The bind still returns success
                // and the row stays at status 2.
                updateDeviceInfo(boundDevice).onFailure { e ->
                    AppLogger.w(TAG, "bindDevice: device info sync after bind failed, deviceId=${device.deviceId}, error=${e.message}")
                }

                AppLogger.i(TAG, "bindDevice: success, serverDeviceId=${data.serverDeviceId}")
                Result.success(data)
            } else {
                AppLogger.w(TAG, "bindDevice: failed, code=${response.code}, msg=${response.message}")
                deviceDao.updateCloudBinding(
                    deviceId = device.deviceId,
                    serverDeviceId = null,
                    cloudBindingStatus = 3,
                    updatedAt = System.currentTimeMillis(),
                )
                Result.failure(CloudDeviceException("绑定失败: ${response.message}"))
            }
        } catch (e: CloudDeviceException) {
            // A CloudDeviceException that reaches here is rethrown to the caller instead of being
            // wrapped in a Result, and the generic catch below does not run for it.
            throw e
        } catch (e: Exception) {
            // Any other exception, such as a network or parsing error, marks the binding failed
            // (3) and clears the server id before it is returned as a failure.
            AppLogger.e(TAG, "bindDevice: exception", e)
            deviceDao.updateCloudBinding(
                deviceId = device.deviceId,
                serverDeviceId = null,
                cloudBindingStatus = 3,
                updatedAt = System.currentTimeMillis(),
            )
            Result.failure(e)
        }
    }

    /**
     * Ensure device is bound to cloud. Skip if already bound.
     */
    suspend fun ensureDeviceBound(device: DeviceEntity): Result<BindDeviceData> = withContext(dispatcherProvider.io) {
        // Fast path with no network call: only status 2 together with a non-blank server id counts
        // as bound. The returned brand is a fixed placeholder, not server data.
        if (device.cloudBindingStatus == 2 && !device.serverDeviceId.isNullOrBlank()) {
            return@withContext Result.success(
                BindDeviceData(
                    serverDeviceId = device.serverDeviceId,
                    brand = BrandData("unknown", "未知品牌"),
                    isBound = true,
                    isAutoConnectTarget = device.isAutoConnectTarget,
                )
            )
        }
        // Any other state, such as status 1 or 3, or status 2 with a blank id, goes through a full
        // bind again.
        bindDevice(device)
    }

    /**
     * Update device info on cloud server.
     * Requires device to be already bound (serverDeviceId available).
     */
    suspend fun updateDeviceInfo(device: DeviceEntity): Result<Unit> = withContext(dispatcherProvider.io) {
        try {
            val serverId = device.serverDeviceId
            // A null or blank id fails before any request is built or logged.
            if (serverId.isNullOrBlank()) {
                return@withContext Result.failure(
                    CloudDeviceException("设备未绑定到云端")
                )
            }

            val request = UpdateDeviceReq(
                name = device.name,
                model = device.model,
                firmwareVersion = device.firmwareVersion,
                hardwareVersion = device.hardwareVersion,
                batteryPercent = device.batteryPercent?.toLong(),
                sdkDeviceId = device.sdkDeviceId?.toLong(),
                lastConnectedAt = device.lastConnectedAt,
                lastDisconnectedAt = device.lastDisconnectedAt,
                lastDisconnectReason = device.lastDisconnectReason,
                clientUpdatedAt = device.updatedAt,
                null,
            )

            AppLogger.d(
                TAG,
                "updateDeviceInfo: request, deviceId=${device.deviceId}, serverDeviceId=$serverId, battery=${device.batteryPercent}"
            )

            // The server addresses the device by its server id, not by the local deviceId.
            val response = deviceApi.updateDevice(serverId, request)
            if (response.code == "0") {
                AppLogger.i(TAG, "updateDeviceInfo: success, deviceId=${device.deviceId}")
                Result.success(Unit)
            } else {
                AppLogger.w(TAG, "updateDeviceInfo: failed, code=${response.code}, msg=${response.message}")
                // The server's code is kept on the exception so callers can tell failure kinds
                // apart.
                Result.failure(CloudDeviceException("更新设备信息失败: ${response.message}", response.code))
            }
        } catch (e: CloudDeviceException) {
            // As in bindDevice, a CloudDeviceException propagates as a thrown exception, while
            // other exceptions become a failed Result.
            throw e
        } catch (e: Exception) {
            AppLogger.e(TAG, "updateDeviceInfo: exception", e)
            Result.failure(e)
        }
    }

    /**
     * Persist a device summary patch for later cloud replay.
     *
     * Only the newest local device state matters here, so an existing entry is collapsed
     * and upgraded to the latest source timestamp instead of keeping multiple nearly-identical rows.
     */
    suspend fun queueDeviceUpdate(device: DeviceEntity): Unit = withContext(dispatcherProvider.io) {
        val now = System.currentTimeMillis()
        // Only an entry of this type for this device whose status is not 2 (acked) is found here;
        // without one a new row is inserted.
        val existing = cloudOutboxDao.findLatestByTypeAndAggregate(
            eventType = "DEVICE_UPDATE",
            aggregateId = device.deviceId,
            excludeState = 2,
        )
        if (existing == null) {
            // The id updateOrMarkPending builds (replacing an acked row), retry count 0 and
            // nextRetryAt = now make the new row due at once.
            cloudOutboxDao.upsert(
                CloudOutboxEntity(
                    id = "DEVICE_UPDATE:${device.deviceId}",
                    eventType = "DEVICE_UPDATE",
                    aggregateId = device.deviceId,
                    sourceUpdatedAt = device.updatedAt,
                    state = 0,
                    attemptCount = 0,
                    nextRetryAt = now,
                    lastErrorCode = null,
                    null,
                    createdAt = now,
                    updatedAt = now,
                )
            )
            return@withContext
        }
        // An open entry already covering equal or newer state is left alone. With a stored
        // sourceUpdatedAt of 500, a device updatedAt of 400 or 500 changes nothing, while 600
        // moves on to the update below.
        if (existing.sourceUpdatedAt >= device.updatedAt) return@withContext

        // The payload stays null because sendOutboxEntry reads the device row when it sends, so
        // the queued row only records that a newer state exists.
        cloudOutboxDao.updateOrMarkPending(
            eventType = "DEVICE_UPDATE",
            aggregateId = device.deviceId,
            state = 0,
            sourceUpdatedAt = device.updatedAt,
            payloadJson = null,
            updatedAt = now,
        )
    }

    /** Queues a saved calibration for the cloud upload, its request as the payload. */
    suspend fun queueCalibration(eventType: String, aggregateId: String, request: Any) {
        val now = System.currentTimeMillis()
        // The arguments are positional: state 0 (pending), sourceUpdatedAt and updatedAt both set
        // to now, and the request serialized to JSON with Gson as the payload.
        cloudOutboxDao.updateOrMarkPending(eventType, aggregateId, 0, now, Gson().toJson(request), now)
    }

    /**
     * Sends a queued device summary or calibration. The device row (the aggregate up to a "/")
     * gives the server id; a blood-sugar calibration's calType follows the "/".
     */
    suspend fun sendOutboxEntry(entry: CloudOutboxEntity): Result<Unit> = withContext(dispatcherProvider.io) {
        val aggregateId = entry.aggregateId.orEmpty()
        // For an aggregate "abc/3", the device row "abc" is loaded. A plain device id with no "/"
        // is used whole.
        val device = deviceDao.getDevice(aggregateId.substringBefore('/'))
        // Without a matching device row or a stored server id, the entry cannot be sent and fails
        // without any API call.
        val serverId = device?.serverDeviceId
            ?: return@withContext Result.failure(CloudDeviceException("设备未绑定到云端"))
        // Device summaries ignore the payload and send the device row as it is now, through the
        // same path as a direct update.
        if (entry.eventType == CloudOutboxEventType.DEVICE_UPDATE) return@withContext updateDeviceInfo(device)
        // runCatching turns every exception here into a failed Result, including JSON parsing, a
        // non-numeric calType and the non-"0" response below.
        runCatching {
            val response = when (entry.eventType) {
                // Only BP_CALIBRATION selects the blood-pressure upload. Every other event type
                // reaching this point is sent as a blood-sugar calibration.
                CloudOutboxEventType.BP_CALIBRATION -> deviceApi.uploadBloodPressureCalibration(
                    serverId, Gson().fromJson(entry.payloadJson, BloodPressureCalibrationReq::class.java),
                )
                else -> deviceApi.uploadBloodSugarCalibration(
                    serverId, aggregateId.substringAfter('/').toLong(),
                    Gson().fromJson(entry.payloadJson, BloodSugarCalibrationReq::class.java),
                )
            }
            // A non-"0" code is thrown so that runCatching reports it as a failure carrying the
            // server's code.
            if (response.code != "0") throw CloudDeviceException("上传校准失败: ${response.message}", response.code)
        }
    }
}
