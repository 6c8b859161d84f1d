/*
 * Implements the device repository by forwarding each call to the device DAO while moving every
 * database call onto the IO dispatcher. Suspend functions wrap the DAO call in withContext, and
 * flow-returning functions apply flowOn so the query work runs on IO while collectors keep their
 * own context. Some writes stamp the current wall-clock time here, so callers pass no timestamp;
 * others take their time value from the caller. No state is held beyond the two injected
 * dependencies.
 */
package com.oblafen.ring.data.repository

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.local.dao.DeviceDao
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.domain.repository.DeviceRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class DeviceRepositoryImpl(
    private val deviceDao: DeviceDao,
    private val dispatcherProvider: DispatcherProvider,
) : DeviceRepository {
    /**
     * Stamps the change with System.currentTimeMillis(). It runs as its own DAO call and is not
     * grouped with clearOtherAutoConnectTargets in this class, so a caller that needs both must
     * invoke each.
     */
    override suspend fun setAutoConnectTarget(
        userId: Long,
        deviceId: String,
    ): Unit = withContext(dispatcherProvider.io) {
        deviceDao.setAutoConnectTarget(userId, deviceId, System.currentTimeMillis())
    }

    override suspend fun clearOtherAutoConnectTargets(
        userId: Long,
        deviceId: String,
    ): Unit = withContext(dispatcherProvider.io) {
        deviceDao.clearOtherAutoConnectTargets(userId, deviceId, System.currentTimeMillis())
    }

    /**
     * Returns null when the DAO finds no row for this user; the same holds for the other nullable
     * lookups below.
     */
    override suspend fun getAutoConnectTarget(userId: Long): DeviceEntity? = withContext(dispatcherProvider.io) {
        deviceDao.findAutoConnectTarget(userId)
    }

    /**
     * flowOn moves only the upstream DAO flow onto IO. The flow is returned unstarted, so each new
     * collector starts its own query.
     */
    override fun observeAutoConnectTarget(userId: Long): Flow<DeviceEntity?> =
        deviceDao.observeAutoConnectTarget(userId).flowOn(dispatcherProvider.io)

    override suspend fun getLatestBoundDevice(userId: Long): DeviceEntity? = withContext(dispatcherProvider.io) {
        deviceDao.findLatestBoundDevice(userId)
    }

    override fun observeLatestBoundDevice(userId: Long): Flow<DeviceEntity?> =
        deviceDao.observeLatestBoundDevice(userId).flowOn(dispatcherProvider.io)

    override suspend fun getLatestDevice(userId: Long): DeviceEntity? = withContext(dispatcherProvider.io) {
        deviceDao.findLatestDevice(userId)
    }

    override fun observeLatestDevice(userId: Long): Flow<DeviceEntity?> =
        deviceDao.observeLatestDevice(userId).flowOn(dispatcherProvider.io)

    override suspend fun getBoundDevices(userId: Long): List<DeviceEntity> = withContext(dispatcherProvider.io) {
        deviceDao.getBoundDevices(userId)
    }

    /**
     * Hands the whole entity to the DAO in one write, with no timestamp added here.
     */
    override suspend fun upsertDevice(device: DeviceEntity): Unit = withContext(dispatcherProvider.io) {
        deviceDao.upsert(device)
    }

    /**
     * The time of the battery reading is taken at call time, not supplied by the caller.
     */
    override suspend fun updateBattery(deviceId: String, percent: Int): Unit = withContext(dispatcherProvider.io) {
        deviceDao.updateBattery(deviceId, percent, System.currentTimeMillis())
    }

    /**
     * Unlike markUserDisconnected, the disconnect time comes from the caller, so a delayed report
     * keeps its real event time.
     */
    override suspend fun updateDisconnectInfo(
        deviceId: String,
        disconnectedAt: Long,
        reason: String,
    ): Unit = withContext(dispatcherProvider.io) {
        deviceDao.updateDisconnectInfo(deviceId, disconnectedAt, reason)
    }

    override suspend fun markUserDisconnected(deviceId: String, reason: String): Unit = withContext(dispatcherProvider.io) {
        deviceDao.markUserDisconnected(deviceId, System.currentTimeMillis(), reason)
    }

    override suspend fun unbindDevice(deviceId: String, reason: String): Unit = withContext(dispatcherProvider.io) {
        deviceDao.unbindDevice(deviceId, System.currentTimeMillis(), reason)
    }

    /**
     * Nullable values are passed through unchanged; how a null field is stored is decided by the
     * DAO.
     */
    override suspend fun updateDeviceInfo(
        deviceId: String,
        name: String?,
        model: String?,
        brandName: String?,
        firmwareVersion: String?,
        hardwareVersion: String?,
        batteryPercent: Int?,
        sdkDeviceId: Int?,
        connectedAt: Long,
    ): Unit = withContext(dispatcherProvider.io) {
        deviceDao.updateDeviceInfo(
            deviceId = deviceId,
            name = name,
            model = model,
            brandName = brandName,
            firmwareVersion = firmwareVersion,
            hardwareVersion = hardwareVersion,
            batteryPercent = batteryPercent,
            sdkDeviceId = sdkDeviceId,
            connectedAt = connectedAt,
        )
    }

    override suspend fun updateBrandName(deviceId: String, brandName: String): Unit = withContext(dispatcherProvider.io) {
        deviceDao.updateBrandName(deviceId, brandName, System.currentTimeMillis())
    }

    override suspend fun getDevice(deviceId: String): DeviceEntity? = withContext(dispatcherProvider.io) {
        deviceDao.getDevice(deviceId)
    }

    override suspend fun markDeviceConnected(
        deviceId: String,
        macAddress: String,
        userId: Long,
        serverDeviceId: String?,
        cloudBindingStatus: Int,
        connectedAt: Long,
    ): Unit = withContext(dispatcherProvider.io) {
        // connectedAt fills both of the last two arguments, so a call with connectedAt = 1000
        // writes 1000 into both timestamp slots.
        deviceDao.markDeviceConnected(
            deviceId,
            macAddress,
            userId,
            serverDeviceId,
            cloudBindingStatus,
            connectedAt,
            connectedAt,
        )
    }

    override fun observeDevice(deviceId: String): Flow<DeviceEntity?> =
        deviceDao.observeDeviceById(deviceId).flowOn(dispatcherProvider.io)
}
