package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class DebugViewModel : ViewModel() {
    /**
     * Must be assigned before any clear runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _clearState: MutableStateFlow<ClearState>
    /**
     * A StateFlow drops a value equal to the current one, so the same message set twice in a row
     * is emitted only once.
     */
    private lateinit var _toastMessage: MutableStateFlow<String>

    /**
     * Each clear copies only its own flag, so different clears can run at once without resetting
     * each other. These read-modify-writes run on viewModelScope's main dispatcher.
     */
    private fun clearBloodPressure() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingBloodPressure = true)
            log("开始清空血压数据...")
            try {
                // Only the clear itself moves to the IO pool. Logging, toast and state updates
                // resume on the main dispatcher.
                withContext(Dispatchers.IO) {
                    clearBloodPressureData()
                }
                log("血压数据已清空")
                _toastMessage.value = "血压数据已清空"
            } catch (e: Exception) {
                log("清空血压数据异常: ${e.message}")
                _toastMessage.value = "清空血压数据异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingBloodPressure = false)
            }
        }
    }

    private fun clearHrv() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingHrv = true)
            log("开始清空HRV数据...")
            try {
                withContext(Dispatchers.IO) {
                    clearHrvData()
                }
                log("HRV数据已清空")
                _toastMessage.value = "HRV数据已清空"
            } catch (e: Exception) {
                log("清空HRV数据异常: ${e.message}")
                _toastMessage.value = "清空HRV数据异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingHrv = false)
            }
        }
    }

    private fun clearTemperature() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingTemperature = true)
            log("开始清空温度数据...")
            try {
                withContext(Dispatchers.IO) {
                    clearTemperatureData()
                }
                log("温度数据已清空")
                _toastMessage.value = "温度数据已清空"
            } catch (e: Exception) {
                log("清空温度数据异常: ${e.message}")
                _toastMessage.value = "清空温度数据异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingTemperature = false)
            }
        }
    }

    private fun clearPressure() {
        viewModelScope.launch {
            _clearState.value = _clearState.value.copy(isClearingPressure = true)
            log("开始清空压力数据...")
            try {
                withContext(Dispatchers.IO) {
                    clearPressureData()
                }
                log("压力数据已清空")
                _toastMessage.value = "压力数据已清空"
            } catch (e: Exception) {
                log("清空压力数据异常: ${e.message}")
                _toastMessage.value = "清空压力数据异常: ${e.message}"
            } finally {
                _clearState.value = _clearState.value.copy(isClearingPressure = false)
            }
        }
    }

}
