package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.core.error.AppError
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.ble.contract.RingBleClient
import com.oblafen.ring.data.ble.yucheng.YcRingBleClient
import com.oblafen.ring.data.local.entity.resolvedDeviceId
import com.oblafen.ring.domain.user.UserRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class DebugViewModel(
    private val bleClient: RingBleClient,
    private val userRepository: UserRepository
) : ViewModel() {

    private val _mockDataState = MutableStateFlow(MockDataState())
    private val _toastMessage = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)

    private fun setRealUploadSport(enabled: Boolean) {
        viewModelScope.launch {
            _isLoading.value = true
            val actionText = if (enabled) "开启" else "关闭"
            log("$actionText Real_UploadSport(1536) 上报...")
            try {
                // Only the Yucheng client exposes this command. Other clients get a message and
                // send nothing.
                val client = bleClient as? YcRingBleClient
                if (client != null) {
                    // The command runs on IO, while the state updates stay in viewModelScope.
                    val result = withContext(Dispatchers.IO) {
                        client.setRealUploadSport(enabled)
                    }
                    val resultText = realUploadSportResultText(actionText = actionText, result = result)
                    log(resultText)
                    _toastMessage.value = resultText
                } else {
                    log("Real_UploadSport 仅支持玉成 SDK 调试客户端")
                    _toastMessage.value = "当前 BLE 客户端不支持"
                }
            } catch (e: Exception) {
                log("$actionText Real_UploadSport 异常: ${e.message}")
                _toastMessage.value = "$actionText Real_UploadSport 异常: ${e.message}"
            } finally {
                // Clears loading on every path, including the unsupported client and exceptions.
                _isLoading.value = false
            }
        }
    }

    /**
     * Success carrying false still counts as a failed send. The follow-up hint is picked by
     * comparing actionText with the enable label, so callers must pass exactly one of the two
     * labels built in setRealUploadSport.
     */
    private fun realUploadSportResultText(actionText: String, result: RingResult<Boolean>): String = when (result) {
        is RingResult.Success -> if (result.data) {
            "$actionText Real_UploadSport 指令已发送" +
                if (actionText == "开启") "，等待 Real_UploadSport received 日志" else "，后续应停止 1536 上报"
        } else {
            "$actionText Real_UploadSport 指令返回失败"
        }
        is RingResult.Failed -> "$actionText Real_UploadSport 失败: ${result.message}"
        is RingResult.Timeout -> "$actionText Real_UploadSport 超时: ${result.timeoutMillis}ms"
        RingResult.Disconnected -> "$actionText Real_UploadSport 失败: 设备未连接"
        RingResult.Busy -> "$actionText Real_UploadSport 失败: 命令队列忙"
        RingResult.Cancelled -> "$actionText Real_UploadSport 已取消"
    }

    private fun errorMessage(error: AppError): String = when (error) {
        AppError.BluetoothDisabled -> "蓝牙未开启"
        AppError.PermissionDenied -> "权限被拒绝"
        AppError.DeviceNotFound -> "未找到设备"
        AppError.ConnectTimeout -> "连接超时"
        AppError.DeviceDisconnected -> "设备已断开"
        AppError.SyncInProgress -> "同步正在进行中"
        AppError.UnsupportedCapability -> "不支持的功能"
        AppError.NetworkUnavailable -> "网络不可用"
        AppError.SyncQueueFull -> "同步队列已满"
        is AppError.Sdk -> error.message ?: "SDK错误"
        is AppError.Network -> error.message ?: "网络错误"
        is AppError.Unknown -> error.throwable.message ?: "未知错误"
    }

    private suspend fun getCurrentUserId(): Long? {
        return userRepository.getCurrentUser()?.userId
    }

    /**
     * A missing user, device repository or auto-connect target, or any exception, all yield
     * "default".
     */
    private suspend fun getCurrentDeviceId(): String = try {
        val userId = getCurrentUserId() ?: return "default"
        val deviceRepo = RingApp.instance?.deviceRepository ?: return "default"
        deviceRepo.getAutoConnectTarget(userId)?.resolvedDeviceId ?: "default"
    } catch (e: Exception) {
        "default"
    }

    private fun currentAppDate(): LocalDate {
        // Uses the system clock when the app instance or its date provider is absent.
        return RingApp.instance?.appDateProvider?.today()?.toLocalDate() ?: LocalDate.now()
    }

    /** Falls back to the day before the app date when the selected date key can't be parsed. */
    private fun selectedMockDate(): LocalDate {
        // The fallback is computed on every call, even when the key parses, so the app date
        // provider is read each time.
        return runCatching {
            LocalDate.parse(_mockDataState.value.selectedDateKey, DATE_FORMATTER)
        }.getOrDefault(currentAppDate().minusDays(1))
    }

    /**
     * Returns the target day's key and the following day's key, both formatted with
     * DATE_FORMATTER.
     */
    private fun aiAnalysisDateKeys(
        targetDate: LocalDate = selectedMockDate()
    ): Pair<String, String> = targetDate.format(DATE_FORMATTER) to targetDate.plusDays(1).format(DATE_FORMATTER)

    companion object {
        // The same formatter parses and writes date keys, so keys round-trip.
        private val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    }
}
