package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

// The sync launchers below (heart rate, blood pressure, pressure and composite data) each set their
// busy flag, run the unified sync, report the result or the error, and clear the flag again.
class DebugViewModel : ViewModel() {

    // Sync state
    private val _syncState = MutableStateFlow(SyncState())

    // Toast message from sync operations
    private val _toastMessage = MutableStateFlow<String?>(null)

    private fun syncHeartRate() {
        viewModelScope.launch {
            // copy changes only this flag, so the busy flags of the other syncs keep their current
            // values.
            _syncState.value = _syncState.value.copy(isSyncingHeartRate = true)
            // Taken before try so both the result and the catch block can report total time. For
            // example, a start of 1000 and an end of 3500 gives 2500ms.
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步心率数据...")
                // The lambda passes m and t on to the heart-rate method of p.
                val result = runUnifiedSync("心率") { m, t, p -> p.syncHeartRate(m, t) }
                handleUnifiedResult("心率", result, System.currentTimeMillis() - syncStartTime)
            } catch (e: Exception) {
                // Measured when the exception is caught, so it covers the time up to the failure
                // only.
                val elapsed = System.currentTimeMillis() - syncStartTime
                log("心率同步异常: 总耗时=${elapsed}ms, ${e.message}")
                // Replaces any earlier toast message, so only the latest one is held.
                _toastMessage.value = "心率同步异常: ${e.message}"
            } finally {
                // Runs after success and after an error, so the heart-rate flag is always cleared
                // when this coroutine leaves the try block.
                _syncState.value = _syncState.value.copy(isSyncingHeartRate = false)
            }
        }
    }

    private fun syncBloodPressure() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingBloodPressure = true)
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步血压数据...")
                val result = runUnifiedSync("血压") { m, t, p -> p.syncBloodPressure(m, t) }
                handleUnifiedResult("血压", result, System.currentTimeMillis() - syncStartTime)
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - syncStartTime
                log("血压同步异常: 总耗时=${elapsed}ms, ${e.message}")
                _toastMessage.value = "血压同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingBloodPressure = false)
            }
        }
    }

    private fun syncPressure() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingPressure = true)
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步压力数据...")
                val result = runUnifiedSync("压力") { m, t, p -> p.syncPressure(m, t) }
                handleUnifiedResult("压力", result, System.currentTimeMillis() - syncStartTime)
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - syncStartTime
                log("压力同步异常: 总耗时=${elapsed}ms, ${e.message}")
                _toastMessage.value = "压力同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingPressure = false)
            }
        }
    }

    private fun syncComposite() {
        viewModelScope.launch {
            _syncState.value = _syncState.value.copy(isSyncingComposite = true)
            val syncStartTime = System.currentTimeMillis()
            try {
                log("开始同步组合数据...")
                val result = runUnifiedSync("组合数据") { m, t, p -> p.syncComposite(m, t) }
                handleUnifiedResult("组合数据", result, System.currentTimeMillis() - syncStartTime)
            } catch (e: Exception) {
                val elapsed = System.currentTimeMillis() - syncStartTime
                log("组合数据同步异常: 总耗时=${elapsed}ms, ${e.message}")
                _toastMessage.value = "组合数据同步异常: ${e.message}"
            } finally {
                _syncState.value = _syncState.value.copy(isSyncingComposite = false)
            }
        }
    }

}
