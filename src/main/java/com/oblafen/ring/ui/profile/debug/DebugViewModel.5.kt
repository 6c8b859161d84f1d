package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 调试功能 ViewModel
 */
class DebugViewModel : ViewModel() {

	/**
	 * Holds one flag per data type, so several clears can run at once. Each update copies the
	 * current value so the other flags are kept.
	 */
	private val _clearState = MutableStateFlow(ClearState())

	private val _syncState = MutableStateFlow(SyncState())

	/**
	 * StateFlow skips a value equal to the current one, so the same message twice in a row reaches
	 * collectors only once unless it is set back to null in between.
	 */
	private val _toastMessage = MutableStateFlow<String?>(null)

	// 清空睡眠数据
	private fun clearSleep() {
		viewModelScope.launch {
			_clearState.value = _clearState.value.copy(sleepClearing = true)
			log("开始清空睡眠数据...")

			try {
				// Only the clear runs on the IO pool. The state and toast updates before and after
				// it stay on viewModelScope's dispatcher.
				withContext(Dispatchers.IO) {
					clearSleepData()
				}
				val msg = "睡眠数据已清空"
				log(msg)
				_toastMessage.value = msg
			} catch (e: Exception) {
				val msg = "清空睡眠数据异常: ${e.message}"
				log(msg)
				_toastMessage.value = msg
			} finally {
				// Runs on success, failure and cancellation, so the flag never stays true after
				// the job ends.
				_clearState.value = _clearState.value.copy(sleepClearing = false)
			}
		}
	}

	// 清空步数数据
	private fun clearSteps() {
		viewModelScope.launch {
			_clearState.value = _clearState.value.copy(stepsClearing = true)
			log("开始清空步数数据...")

			try {
				withContext(Dispatchers.IO) {
					clearStepsData()
				}
				val msg = "步数数据已清空"
				log(msg)
				_toastMessage.value = msg
			} catch (e: Exception) {
				val msg = "清空步数数据异常: ${e.message}"
				log(msg)
				_toastMessage.value = msg
			} finally {
				_clearState.value = _clearState.value.copy(stepsClearing = false)
			}
		}
	}

	// 清空心率数据
	private fun clearHeartRate() {
		viewModelScope.launch {
			_clearState.value = _clearState.value.copy(heartRateClearing = true)
			log("开始清空心率数据...")

			try {
				withContext(Dispatchers.IO) {
					clearHeartRateData()
				}
				val msg = "心率数据已清空"
				log(msg)
				_toastMessage.value = msg
			} catch (e: Exception) {
				val msg = "清空心率数据异常: ${e.message}"
				log(msg)
				_toastMessage.value = msg
			} finally {
				_clearState.value = _clearState.value.copy(heartRateClearing = false)
			}
		}
	}

	// 清空血氧数据
	private fun clearBloodOxygen() {
		viewModelScope.launch {
			_clearState.value = _clearState.value.copy(bloodOxygenClearing = true)
			log("开始清空血氧数据...")

			try {
				withContext(Dispatchers.IO) {
					clearBloodOxygenData()
				}
				val msg = "血氧数据已清空"
				log(msg)
				_toastMessage.value = msg
			} catch (e: Exception) {
				val msg = "清空血氧数据异常: ${e.message}"
				log(msg)
				_toastMessage.value = msg
			} finally {
				_clearState.value = _clearState.value.copy(bloodOxygenClearing = false)
			}
		}
	}

	// 同步运动原始数据 (TODO: 需要实现运动原始数据同步功能)
	private fun syncSportRaw() {
		viewModelScope.launch {
			_syncState.value = _syncState.value.copy(syncingSportRaw = true)
			log("开始同步运动原始数据...")

			try {
				log("运动原始数据同步功能暂未实现")
				_toastMessage.value = "运动原始数据同步功能暂未实现"
			} catch (e: Exception) {
				val msg = "运动原始数据同步异常: ${e.message}"
				log(msg)
				_toastMessage.value = msg
			} finally {
				_syncState.value = _syncState.value.copy(syncingSportRaw = false)
			}
		}
	}
}
