/*
 * Builds the device management screen state and runs its user actions. The state comes from four
 * flows: the current user's latest bound device, the raw BLE connection state, the latest
 * successful sync record for that device and a pending toast text. Each action (connect or
 * disconnect, restart, factory reset, unbind) reads the current uiState snapshot to decide what to
 * do. It then calls the BLE client, the connection supervisor or the device repository, and
 * reports the outcome only by writing toastMessage. toastMessage is the only mutable state here.
 * The UI clears it through clearToast after showing it.
 */
package com.oblafen.ring.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.R
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.BleConnectionStatus
import com.oblafen.ring.data.ble.BleConnectionSupervisor
import com.oblafen.ring.data.ble.DeviceSettingsSyncCoordinator
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.local.AppDatabase
import com.oblafen.ring.data.local.dao.DataSyncRecordDao
import com.oblafen.ring.data.local.entity.DataSyncRecordEntity
import com.oblafen.ring.data.local.entity.DeviceEntity
import com.oblafen.ring.data.local.entity.syncLookupIds
import com.oblafen.ring.domain.repository.DeviceRepository
import com.oblafen.ring.domain.user.UserRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 设备管理 ViewModel：负责设备连接、重启、恢复出厂与解绑等交互。
 *
 * 核心流程：
 * 1. 点击连接动作统一从 [uiState] 快照读取 device / isConnected。
 * 2. 恢复链路通过 [BleConnectionSupervisor] 触发，而非直接调 ensureConnection。
 */
class DeviceManageViewModel(
    private val userRepository: UserRepository,
    private val deviceRepository: DeviceRepository,
    private val syncRecordDao: DataSyncRecordDao,
    private val bleClient: RingBleClient,
    private val settingsSyncCoordinator: DeviceSettingsSyncCoordinator,
    rawConnectionStateFlow: Flow<Int>,
) : ViewModel() {

    /** 一次性提示文案。 */
    private val toastMessage = MutableStateFlow<String?>(null)

    /** 当前用户最近绑定的设备。 */
    private val deviceFlow = userRepository.currentUser.flatMapLatest { user ->
        if (user == null) flowOf(null) else deviceRepository.observeLatestBoundDevice(user.userId)
    }

    /** 设备最后一次同步成功记录。 */
    private val lastSyncFlow = deviceFlow.flatMapLatest { entity ->
        val ids = entity?.syncLookupIds() ?: emptyList()
        // A missing device or an empty id list maps to a null record, so lastSyncAt stays null.
        // flatMapLatest drops the previous DAO observation whenever the bound device changes.
        if (ids.isEmpty()) flowOf(null) else syncRecordDao.observeLatestSuccessByDeviceIds(ids)
    }

    /** 装配后的页面状态。 */
    val uiState: StateFlow<DeviceManageUiState> = combine(
        deviceFlow,
        rawConnectionStateFlow,
        lastSyncFlow,
        toastMessage
    ) { device: DeviceEntity?, rawState: Int, lastSync: DataSyncRecordEntity?, toast: String? ->
        val isConnected = BleConnectionStatus.isConnected(rawState)

        // A null or blank name such as "  " falls back to the default device name resource.
        // Because of WhileSubscribed(5_000), the upstream flows stay collected for five seconds
        // after the last subscriber leaves; with no subscriber at all, uiState.value is the
        // initial DeviceManageUiState.
        DeviceManageUiState(
            device = device,
            isConnected = isConnected,
            deviceName = device?.name?.takeIf { it.isNotBlank() } ?: text(R.string.profile_default_device_name),
            lastSyncAt = lastSync?.lastSuccessAt,
            toastMessage = toast
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = DeviceManageUiState()
    )

    /**
     * “连接 / 断开” 点击入口：
     * - 已连接 → 通过连接控制器断开，成功后在仓库中标记为用户断开。
     * - 未连接 → 交给 [BleConnectionSupervisor.ensureConnected]，失败时标记断开并提示。
     */
    fun toggleConnection() {
        viewModelScope.launch {
            // The branch is chosen from the snapshot when the coroutine runs, not from a fresh
            // query of the BLE stack.
            val isConnected = uiState.value.isConnected
            val app = RingApp.instance
            if (isConnected) {
                // The supervisor is told about the user disconnect before the link is dropped, the
                // same order unbindDevice follows.
                app?.bleConnectionSupervisorOrNull()?.onUserDisconnect()
                val result = bleClient.connectionController.disconnect()
                // On a failed disconnect it returns before the repository is touched, so the
                // device is not recorded as user-disconnected.
                if (result !is Result.Success) {
                    toastMessage.value = text(R.string.profile_device_disconnect_failed)
                    return@launch
                }
                // uiState is read again after the suspending disconnect; if the device is null by
                // then, nothing is marked but the started toast still shows.
                uiState.value.device?.let { device ->
                    deviceRepository.markUserDisconnected(device.deviceId, "user_disconnect")
                }
                toastMessage.value = text(R.string.device_disconnect_started)
            } else {
                val supervisor = app?.bleConnectionSupervisorOrNull()
                // A null supervisor stops the reconnect path with a not-ready message.
                if (supervisor == null) {
                    toastMessage.value = text(R.string.profile_connection_service_not_ready)
                    return@launch
                }
                if (!supervisor.isBluetoothEnabled()) {
                    toastMessage.value = text(R.string.profile_bluetooth_disabled_reconnect)
                    return@launch
                }
                val user = userRepository.getCurrentUser()
                val device = uiState.value.device
                if (user == null || device == null) {
                    toastMessage.value = text(R.string.profile_no_reconnect_device)
                    return@launch
                }
                // The auto-connect target is saved before the supervisor is asked to connect.
                deviceRepository.setAutoConnectTarget(user.userId, device.deviceId)
                supervisor.onUserConnectRequested(device.deviceId)
                // The connecting text shows right away and is replaced only if ensureConnected
                // returns false.
                toastMessage.value = text(R.string.device_status_connecting)
                if (!supervisor.ensureConnected("device_manage_click")) {
                    // A failed reconnect is recorded with its own reason, so the repository tells
                    // it apart from a plain user disconnect.
                    deviceRepository.markUserDisconnected(device.deviceId, "user_reconnect_failed")
                    toastMessage.value = text(R.string.profile_reconnect_failed)
                }
            }
        }
    }

    fun clearToast() {
        // StateFlow skips a value equal to the current one, so resetting to null lets the same
        // message be shown again later.
        toastMessage.value = null
    }

    fun showToast(message: String) {
        // Lets the UI post its own text through the same toast channel the actions use.
        toastMessage.value = message
    }

    /**
     * 设备重启入口：未连接时仅提示，否则下发重启命令并按结果提示。
     */
    fun restartDevice() {
        viewModelScope.launch {
            // Restart is sent only when the snapshot reports a connection; otherwise no command is
            // issued.
            if (!uiState.value.isConnected) {
                toastMessage.value = text(R.string.device_not_connected)
                return@launch
            }
            toastMessage.value = text(R.string.device_restart_sending)
            val result = bleClient.restartDevice()
            // The when covers every RingResult case and assigns a message in each. A Success whose
            // data is false counts as a failed restart.
            toastMessage.value = when (result) {
                is RingResult.Success -> if (result.data) {
                    text(R.string.device_restart_sent)
                } else {
                    text(R.string.device_restart_failed)
                }
                is RingResult.Failed -> text(R.string.device_restart_failed_format, result.message)
                is RingResult.Timeout -> text(R.string.device_restart_timeout)
                is RingResult.Disconnected -> text(R.string.device_status_disconnected)
                is RingResult.Busy -> text(R.string.device_busy_retry_later)
                is RingResult.Cancelled -> text(R.string.device_restart_cancelled)
            }
        }
    }

    /**
     * 恢复出厂入口：调用戒指侧恢复出厂并断开连接。
     * 未连接时不发送命令。
     */
    fun restoreFactory() {
        viewModelScope.launch {
            // A factory reset needs both a connection and a bound device, because the finishing
            // step works on that device's id.
            if (!uiState.value.isConnected) {
                toastMessage.value = text(R.string.device_not_connected)
                return@launch
            }
            val device = uiState.value.device
            if (device == null) {
                toastMessage.value = text(R.string.device_no_bound_device)
                return@launch
            }
            toastMessage.value = text(R.string.device_factory_reset_sending)
            // Success with true data, a Timeout whose state is uncertain and Disconnected are all
            // handled as an applied reset. They finish the reset and show the success-sync text. A
            // Timeout with a known state only shows the timeout text.
            when (val result = bleClient.restoreFactory()) {
                is RingResult.Success -> toastMessage.value = if (result.data) {
                    finishFactoryResetWithoutReconnect(device.deviceId)
                    text(R.string.device_factory_reset_success_sync)
                } else {
                    text(R.string.device_factory_reset_failed)
                }
                is RingResult.Failed -> toastMessage.value =
                    text(R.string.device_factory_reset_failed_format, result.message)
                is RingResult.Timeout -> {
                    if (result.stateUncertain) {
                        finishFactoryResetWithoutReconnect(device.deviceId)
                        toastMessage.value = text(R.string.device_factory_reset_success_sync)
                    } else {
                        toastMessage.value = text(R.string.device_factory_reset_timeout)
                    }
                }
                is RingResult.Disconnected -> {
                    finishFactoryResetWithoutReconnect(device.deviceId)
                    toastMessage.value = text(R.string.device_factory_reset_success_sync)
                }
                is RingResult.Busy -> toastMessage.value = text(R.string.device_busy_retry_later)
                is RingResult.Cancelled -> toastMessage.value = text(R.string.device_factory_reset_cancelled)
            }
        }
    }

    /**
     * Marks the device's settings as pending first, then stops the supervisor and drops the link.
     * It disconnects only if the snapshot still shows a connection, and records the disconnect
     * with the factory_reset reason.
     */
    private suspend fun finishFactoryResetWithoutReconnect(deviceId: String) {
        settingsSyncCoordinator.markAllPendingAfterFactoryReset(deviceId)
        RingApp.instance?.bleConnectionSupervisorOrNull()?.onUserDisconnect()
        if (uiState.value.isConnected) {
            bleClient.connectionController.disconnect()
        }
        deviceRepository.markUserDisconnected(deviceId, "factory_reset")
    }

    /**
     * 解绑设备：停止自动连接并断开后，在仓库中解除绑定。
     * - 解绑不代表用户主动退出登录，不调 userRepository.logout()，不跳登录页。
     */
    fun unbindDevice() {
        viewModelScope.launch {
            // Unbinding needs only a bound device, not a live connection.
            val device = uiState.value.device
            if (device == null) {
                toastMessage.value = text(R.string.device_no_bound_device)
                return@launch
            }
            // 先停后台自动连接，再主动断链。
            RingApp.instance?.bleConnectionSupervisorOrNull()?.onUserDisconnect()
            if (uiState.value.isConnected) {
                // The disconnect result is ignored, so the unbind goes ahead even if disconnecting
                // fails.
                bleClient.connectionController.disconnect()
            }
            // The repository unbind runs after the link is handled. The user stays logged in and
            // no navigation happens here.
            deviceRepository.unbindDevice(device.deviceId, "user_unbind")
            toastMessage.value = text(R.string.device_unbound)
        }
    }

    /** 手动创建使用的工厂。 */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Creation fails with IllegalStateException when the application instance is not set.
            // The ViewModel is then built from that instance's shared dependencies.
            val app = RingApp.instance ?: throw IllegalStateException("RingApp instance is null")
            return DeviceManageViewModel(
                app.userRepository,
                app.deviceRepository,
                AppDatabase.getInstance(app).dataSyncRecordDao(),
                app.bleClient,
                app.deviceSettingsSyncCoordinator,
                app.connectStateFlow
            ) as T
        }
    }

    /**
     * Returns an empty string instead of throwing when the application instance is null.
     */
    private fun text(resId: Int): String = RingApp.instance?.getString(resId).orEmpty()

    /**
     * Spreads args into getString, so the resource's format placeholders are filled in order, for
     * example the failure message in device_restart_failed_format.
     */
    private fun text(resId: Int, vararg args: Any?): String = RingApp.instance?.getString(resId, *args).orEmpty()
}
