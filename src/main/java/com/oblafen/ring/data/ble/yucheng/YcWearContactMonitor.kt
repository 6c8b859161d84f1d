/*
 * Tracks whether the ring is worn, as a StateFlow fed by the SDK's real-time data. handleRealData
 * accepts only dataType 788 payloads and reads the ECG and PPG status fields from the map.
 * WearContactStateResolver turns those into a timestamped state, which is published, and a log
 * line is written only when ecg, ppg or status changed. reset returns the flow to a default
 * WearContactState.
 */
package com.oblafen.ring.data.ble.yucheng

import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.contract.RingWearContactMonitor
import com.oblafen.ring.data.ble.contract.WearContactState
import com.oblafen.ring.data.ble.contract.WearContactStateResolver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Yucheng 实时佩戴状态监视器
 *
 * dataType=788 的实时数据携带 EcgStatus 与 PPGStatus，由此解析佩戴状态。
 */
class YcWearContactMonitor : RingWearContactMonitor {

    private val _state = MutableStateFlow(WearContactState())
    override val state: StateFlow<WearContactState> = _state.asStateFlow()

    /**
     * 只解析 788 实时 PPG/ECG 状态源；状态变化时才输出日志。
     */
    fun handleRealData(dataType: Int, dataMap: HashMap<*, *>?) {
        if (dataType != 788 || dataMap == null) {
            return
        }
        val next = WearContactStateResolver.resolve(
            firstInt(dataMap, "EcgStatus"),
            firstInt(dataMap, "PPGStatus"),
            System.currentTimeMillis(),
        )
        val previous = _state.value
        // Published on every accepted packet; only the three compared fields decide whether a log
        // line is written.
        _state.value = next
        if (previous.ecg != next.ecg || previous.ppg != next.ppg || previous.status != next.status) {
            AppLogger.i("YcWearContact", "wear contact changed: ecg=${next.ecg}, ppg=${next.ppg}, status=${next.status}")
        }
    }

    override fun reset() {
        if (_state.value != WearContactState()) {
            AppLogger.d("YcWearContact", "wear contact reset")
            _state.value = WearContactState()
        }
    }

    /**
     * Tries an exact key first, then scans every entry comparing the key's toString ignoring case,
     * so "ppgstatus" matches "PPGStatus". Numbers are truncated with toInt, numeric strings are
     * parsed, and a missing key or a value like "abc" gives null.
     */
    private fun firstInt(dataMap: HashMap<*, *>, caseInsensitiveKey: String): Int? =
        (dataMap[caseInsensitiveKey]
            ?: dataMap.entries.firstOrNull { it.key?.toString().equals(caseInsensitiveKey, ignoreCase = true) }?.value)
            .let { value ->
                when (value) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull()
                    else -> null
                }
            }

    private companion object {
        const val TAG = "YcWearContact"
    }
}
