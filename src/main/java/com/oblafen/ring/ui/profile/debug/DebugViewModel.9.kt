package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.data.ble.command.RingResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DebugViewModel : ViewModel() {

    private val _isCheckingCapability = MutableStateFlow(false)
    private val _userConfigResult = MutableStateFlow<String?>(null)
    private val _isGettingUserConfig = MutableStateFlow(false)
    private val _toastMessage = MutableStateFlow("")

    /**
     * 检测设备功能支持
     */
    private fun checkCapability() {
        viewModelScope.launch {
            _isCheckingCapability.value = true
            log("开始检测设备功能...")

            try {
                // The blocking call runs on IO; the state updates after it run back in
                // viewModelScope.
                withContext(Dispatchers.IO) {
                    runCapabilityCheck()
                }
                log("设备功能检测完成")
                _toastMessage.value = "设备功能检测完成"
            } catch (e: Exception) {
                log("设备功能检测异常: ${e.message}")
                _toastMessage.value = "设备功能检测异常: ${e.message}"
            } finally {
                // Reset in finally so the flag clears on success, exception or cancellation.
                _isCheckingCapability.value = false
            }
        }
    }

    /**
     * 获取设备用户配置
     */
    private fun getUserConfig() {
        viewModelScope.launch {
            _isGettingUserConfig.value = true
            // Cleared first so a failed or throwing fetch never leaves the previous result on
            // screen.
            _userConfigResult.value = null

            log("开始获取设备用户配置...")

            try {
                val result = withContext(Dispatchers.IO) {
                    fetchUserConfig()
                }

                val text = buildString {
                    appendLine("=== 设备用户配置 ===")
                    when (result) {
                        is RingResult.Success -> {
                            // Any payload that is not a HashMap throws ClassCastException here,
                            // which the catch below turns into a toast and leaves the result text
                            // null.
                            val raw = result.data as HashMap<*, *>
                            // 配置可能嵌套在 "data" 键下，否则直接使用根层
                            val nested = raw.entries.firstOrNull { it.key?.toString() == "data" }?.value as? Map<*, *>
                            val conf = nested ?: raw

                            appendLine("原始数据: $raw")
                            appendLine("解析层级: ${if (nested != null) "data 内层" else "根层"}")
                            appendLine("键列表: ${conf.keys}")
                            appendLine("")
                            // For example, stepTarget 8000 or "8000" shows "8000 步"; "abc" shows
                            // "解析失败 (raw=abc)".
                            appendLine("步数目标: ${conf.displayInt("stepTarget", " 步")}")
                            appendLine("卡路里目标: ${conf.displayInt("calorTarget", " kcal")}")
                            appendLine("距离目标: ${conf.displayInt("distanceTarget", " m")}")
                            appendLine("睡眠目标: ${conf.displayInt("sleepTarget", " 小时")}")
                            appendLine("身高: ${conf.displayInt("userHeight", " cm")}")
                            appendLine("体重: ${conf.displayInt("userWeight", " kg")}")
                            val sex = conf.intValue("userSex")
                            // A missing or non-numeric userSex gives null and falls to the else
                            // branch, so the raw value is shown instead.
                            val sexStr = when (sex) {
                                0 -> "男"; 1 -> "女"
                                else -> "解析失败 (raw=${conf.rawValue("userSex")})"
                            }
                            appendLine("性别: $sexStr")
                            appendLine("年龄: ${conf.displayInt("userAge", " 岁")}")
                            // Only 0 means left hand; any other value, including a missing or
                            // unparseable one, is shown as right hand.
                            val handStr = when (conf.intValue("heartHand")) { 0 -> "左手"; else -> "右手" }
                            appendLine("左右手: $handStr")
                            // Only 0 means manual; any other value, including a missing one, is
                            // shown as automatic.
                            val hrModeStr = when (conf.intValue("heartMonitorTye")) { 0 -> "手动"; else -> "自动" }
                            appendLine("心率监测模式: $hrModeStr")
                            appendLine("监测间隔: ${conf.displayInt("heartMonitorInterval", " 分钟")}")
                            appendLine("距离单位: ${conf.displayInt("distanceUnit")}")
                            appendLine("体重单位: ${conf.displayInt("weightUnit")}")
                            appendLine("温度单位: ${conf.displayInt("tempUnit")}")
                            appendLine("时间单位: ${conf.displayInt("timeUnit")}")
                        }
                        is RingResult.Failed -> appendLine("获取失败: ${result.message}")
                        else -> appendLine("获取失败: $result")
                    }
                }.trimEnd()

                _userConfigResult.value = text
                log("获取设备用户配置完成")
                _toastMessage.value = "获取设备用户配置完成"
            } catch (e: Exception) {
                log("获取设备用户配置异常: ${e.message}")
                _toastMessage.value = "获取失败: ${e.message}"
            } finally {
                // Reset in finally so the flag clears on success, exception or cancellation.
                _isGettingUserConfig.value = false
            }
        }
    }

    /**
     * 从 Map 中安全提取字段值（兼容 string keys 和 object keys）
     */
    private fun Map<*, *>.rawValue(key: String): Any? =
        entries.firstOrNull { it.key?.toString() == key }?.value

    /**
     * 安全提取 Int 字段（兼容 Number / String 类型）
     */
    private fun Map<*, *>.intValue(key: String): Int? = when (val v = rawValue(key)) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull()
        // A missing key and a key mapped to null both give null.
        null -> null
        else -> v.toString().trim().toIntOrNull()
    }

    /**
     * 格式化整数字段，解析失败时显示 raw 值
     */
    private fun Map<*, *>.displayInt(key: String, suffix: String = ""): String =
        intValue(key)?.let { "$it$suffix" } ?: "解析失败 (raw=${rawValue(key)})"

}
