package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.data.ble.command.RingResult
import com.oblafen.ring.data.cloud.CloudAuthRepository
import com.oblafen.ring.domain.user.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 调试 ViewModel
 *
 * 职责：
 * 1. 管理调试页的状态和日志
 * 2. 提供获取实时数据、云账号登录确认等功能
 */
class DebugViewModel(
    private val userRepository: UserRepository,
    private val cloudAuthRepository: CloudAuthRepository?
) : ViewModel() {

    // ==================== 实时数据获取 ====================

    private val _nowStepResult = MutableStateFlow<String?>(null)
    private val _isGettingNowStep = MutableStateFlow(false)
    /**
     * Raises the busy flag and clears the last result first, so the old output never shows
     * alongside a new request. The finally block lowers the flag on every path, including
     * exceptions.
     */
    private fun getNowStep() {
        viewModelScope.launch {
            _isGettingNowStep.value = true
            _nowStepResult.value = null
            log("开始获取手环当前步数...")
            try {
                // The ring command runs on the IO dispatcher, so the wait for the ring's reply
                // stays off the main thread.
                val result = withContext(Dispatchers.IO) {
                    commandService.getNowStepResult()
                }

                val sb = StringBuilder()
                sb.appendLine("=== 手环当前步数 ===")
                when (result) {
                    is RingResult.Success -> {
                        val data = result.data
                        val typeName = data.dataType ?: "未知"
                        // The same dataType is shown twice, decimal then hex. For example, 18
                        // becomes "18 (0x12)".
                        val typeHex = data.dataType?.let { "0x${Integer.toHexString(it)}" } ?: "未知"
                        sb.appendLine("dataType: $typeName ($typeHex)")
                        sb.appendLine("总步数: ${data.nowStep ?: "解析失败"}")
                        sb.appendLine("总卡路里: ${data.nowCalorie ?: "解析失败"} kcal")
                        sb.appendLine("总距离: ${data.nowDistance ?: "解析失败"} m")
                        // Only 1 and 0 have meanings. Any other value is printed raw, so it can
                        // still be seen.
                        val supportText = when (data.supportOk) {
                            1 -> "支持"
                            0 -> "不支持"
                            null -> "未知"
                            else -> "未知(${data.supportOk})"
                        }
                        sb.appendLine("是否支持实时数据: $supportText")
                        sb.appendLine("原始数据: ${data.raw}")
                        sb.appendLine("键列表: ${data.raw.keys}")
                    }

                    is RingResult.Failed -> sb.appendLine("获取失败: ${result.message}")
                    RingResult.Disconnected -> sb.appendLine("获取失败: 设备未连接")

                    RingResult.Busy -> sb.appendLine("获取失败: 命令队列忙")

                    RingResult.Cancelled -> sb.appendLine("获取失败: 命令已取消")

                    is RingResult.Timeout -> sb.appendLine("获取失败: 超时 ${result.timeoutMillis}ms")
                }
                // trimEnd drops the newline left by the last appendLine.
                _nowStepResult.value = sb.toString().trimEnd()

                log("获取手环当前步数完成")
                _toastMessage.value = "获取当前步数完成"
            } catch (e: Exception) {
                log("获取手环当前步数异常: ${e.message}")
                _toastMessage.value = "获取失败: ${e.message}"
            } finally {
                _isGettingNowStep.value = false
            }
        }
    }

    // ==================== 云指令查询 ====================

    private val _toastMessage = MutableStateFlow<String?>(null)

    // Debug 页面云账号登录确认
    private suspend fun ensureLoggedIn(): Boolean {
        // Copying to a local lets the null check smart-cast the property.
        val authRepo = cloudAuthRepository
        if (authRepo == null) {
            _toastMessage.value = "云认证未初始化"
            log("[Cloud] 云认证未初始化")
            return false
        }

        val user = userRepository.getCurrentUser()
        if (user == null) {
            _toastMessage.value = "本地用户未登录"
            log("[Cloud] 本地用户未登录")
            return false
        }

        // Runs only after both the cloud and local-user checks pass. Each failure path sets a
        // toast, logs and returns false.
        val result = authRepo.ensureGuestSession(user)
        if (result.isFailure) {
            val errorMsg = result.exceptionOrNull()?.message ?: "登录失败"
            _toastMessage.value = "登录失败: $errorMsg"
            log("[Cloud] 登录失败: $errorMsg")
            return false
        }

        val cloudSession = result.getOrNull()
        log("[Cloud] 登录成功, accountType=${cloudSession?.accountType}")
        return true
    }

}
