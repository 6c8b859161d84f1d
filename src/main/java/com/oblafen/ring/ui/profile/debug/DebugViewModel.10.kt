package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.core.common.Result
import com.oblafen.ring.data.ble.command.RingResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class DebugViewModel : ViewModel() {

    private val _bpCalibrationResult = MutableStateFlow<String?>(null)
    private val _isGettingBpCalibration = MutableStateFlow(false)
    private val _deviceInfoResult = MutableStateFlow<String?>(null)
    private val _isGettingDeviceInfo = MutableStateFlow(false)
    private val _toastMessage = MutableStateFlow<String?>(null)

    // ==================== 血压校准值 ====================

    private fun getBpCalibration() {
        viewModelScope.launch {
            _isGettingBpCalibration.value = true
            // Cleared before the fetch so a result from an earlier run is not shown while this one
            // is in progress.
            _bpCalibrationResult.value = null
            log("开始获取血压校准值...")

            try {
                // The ring command runs on the IO dispatcher; the state flows are written back on
                // the scope's own dispatcher after it returns.
                val result = withContext(Dispatchers.IO) {
                    executeForResult {
                        commandExecutor.getBloodPressureAutoParam()
                    }
                }

                val sb = StringBuilder()
                sb.appendLine("=== 血压校准值 ===")
                when (result) {
                    is RingResult.Success -> {
                        val map = result.data
                        sb.appendLine("原始数据: $map")
                        sb.appendLine("键列表: ${map.keys}")
                        sb.appendLine()
                        // Values are looked up by key name, and a key absent from the map is
                        // printed as "null" in the text.
                        sb.appendLine("收缩压(SBP): ${map["bloodSBP"]}")
                        sb.appendLine("舒张压(DBP): ${map["bloodDBP"]}")
                        sb.appendLine("收缩压原始: ${map["SBP"]}")
                        sb.appendLine("舒张压原始: ${map["DBP"]}")
                    }
                    is RingResult.Failed -> sb.appendLine("获取失败: ${result.message}")
                    else -> sb.appendLine("获取失败: $result")
                }
                // trimEnd drops the trailing newline left by the last appendLine.
                _bpCalibrationResult.value = sb.toString().trimEnd()
                log("获取血压校准值完成")
                _toastMessage.value = "获取血压校准值完成"
            } catch (e: Exception) {
                log("获取血压校准值异常: ${e.message}")
                _toastMessage.value = "获取失败: ${e.message}"
            } finally {
                // Runs on success, failure, exception and cancellation alike, so the loading flag
                // never stays stuck at true.
                _isGettingBpCalibration.value = false
            }
        }
    }

    // ==================== 设备信息 ====================

    private fun getDeviceInfo() {
        viewModelScope.launch {
            _isGettingDeviceInfo.value = true
            _deviceInfoResult.value = null
            log("开始获取设备信息...")

            try {
                val result = withContext(Dispatchers.IO) { loadDeviceInfo() }

                val sb = StringBuilder()
                sb.appendLine("=== 设备信息 ===")
                when (result) {
                    is Result.Success -> {
                        val info = result.data
                        sb.appendLine("原始数据: $info")
                        sb.appendLine()
                        sb.appendLine("=== 解析后 ===")
                        // Absent fields are shown as a placeholder rather than "null".
                        sb.appendLine("电量: ${info.batteryLevel ?: "未知"}%")
                        sb.appendLine("固件版本: ${info.firmwareVersion ?: "未知"}")
                        sb.appendLine("硬件版本: ${info.hardwareVersion ?: "未知"}")
                        sb.appendLine("型号: ${info.model ?: "未知"}")
                        sb.appendLine("设备名称: ${info.name ?: "未知"}")
                        sb.appendLine("序列号: ${info.serialNumber ?: "未知"}")
                        sb.appendLine("SDK设备ID: ${info.sdkDeviceId ?: "未知"}")
                        sb.appendLine("deviceId: ${info.deviceId}")
                        sb.appendLine("mac: ${info.mac}")
                    }
                    is Result.Failure -> sb.appendLine("获取失败: ${errorMessage(result.error)}")
                }
                _deviceInfoResult.value = sb.toString().trimEnd()
                log("获取设备信息完成")
                _toastMessage.value = "获取设备信息完成"
            } catch (e: Exception) {
                log("获取设备信息异常: ${e.message}")
                _toastMessage.value = "获取失败: ${e.message}"
            } finally {
                // Same as above: the flag is reset on every exit path.
                _isGettingDeviceInfo.value = false
            }
        }
    }

}
