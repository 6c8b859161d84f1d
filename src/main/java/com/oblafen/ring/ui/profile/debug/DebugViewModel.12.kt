package com.oblafen.ring.ui.profile.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.oblafen.ring.RingApp
import com.oblafen.ring.data.cloud.CloudDeviceRepository
import com.oblafen.ring.data.cloud.CloudProfileRepository
import com.oblafen.ring.domain.user.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DebugViewModel(
    private val userRepository: UserRepository,
) : ViewModel() {

    // ========== 状态 ==========

    private val _cloudState = MutableStateFlow(CloudTestState())
    private val _toastMessage = MutableStateFlow<String?>(null)

    /**
     * Both may be null; each action then shows a toast and returns instead of calling the cloud.
     */
    private val cloudDeviceRepository: CloudDeviceRepository?
    private val cloudProfileRepository: CloudProfileRepository?

    private fun cloudBindDevice() {
        viewModelScope.launch {
            // A local copy lets the null check smart-cast; the nullable property itself cannot be
            // smart-cast.
            val deviceRepo = cloudDeviceRepository
            if (deviceRepo == null) {
                _toastMessage.value = "云同步未初始化"
                log("云同步未初始化")
                return@launch
            }
            if (!ensureLoggedIn()) return@launch
            // The busy flag is set only after the early checks, so those returns never leave it
            // stuck; returns inside the try still clear it in the finally block.
            _cloudState.value = _cloudState.value.copy(deviceBinding = true)
            log("[Cloud] 开始绑定设备...")
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    _toastMessage.value = "用户未登录"
                    log("[Cloud] 用户未登录")
                    return@launch
                }
                val deviceRepository = RingApp.getInstance()?.deviceRepository
                if (deviceRepository == null) {
                    _toastMessage.value = "App实例为空"
                    return@launch
                }
                val device = deviceRepository.getAutoConnectTarget(userId)
                if (device == null) {
                    _toastMessage.value = "未找到已绑定设备"
                    log("[Cloud] 未找到已绑定设备")
                    return@launch
                }
                log("[Cloud] 设备: ${device.deviceId}, mac=${device.macAddress}")
                val result = deviceRepo.bindDevice(device)
                if (result.isSuccess) {
                    val data = result.getOrNull()
                    // lastBindResult becomes null if a success result holds no data.
                    _cloudState.value = _cloudState.value.copy(
                        lastBindResult = data?.serverDeviceId
                    )
                    _toastMessage.value = "设备绑定成功"
                    log("[Cloud] 设备绑定成功, serverDeviceId=${data?.serverDeviceId}")
                    // Stats are refreshed only after a successful bind, never after a failure or
                    // exception.
                    cloudRefreshStatsInternal()
                } else {
                    // Falls back to a fixed text when the failure carries no exception or no
                    // message.
                    val err = result.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "绑定失败: $err"
                    log("[Cloud] 设备绑定失败: $err")
                }
            } catch (e: Exception) {
                _toastMessage.value = "绑定异常: ${e.message}"
                log("[Cloud] 设备绑定异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(deviceBinding = false)
            }
        }
    }

    private fun cloudUpdateProfile() {
        viewModelScope.launch {
            val profileRepo = cloudProfileRepository
            if (profileRepo == null) {
                _toastMessage.value = "云同步未初始化"
                log("[Cloud] 云同步未初始化")
                return@launch
            }
            if (!ensureLoggedIn()) return@launch
            // Set only after the early checks so that an early return cannot leave the flag on;
            // the finally block clears it on every later exit.
            _cloudState.value = _cloudState.value.copy(profileUpdating = true)
            log("[Cloud] 开始上传用户资料...")
            try {
                val user = userRepository.getCurrentUser()
                if (user == null) {
                    _toastMessage.value = "用户未登录"
                    log("[Cloud] 用户未登录")
                    return@launch
                }
                val result = profileRepo.updateProfile(user)
                if (result.isSuccess) {
                    _toastMessage.value = "资料上传成功"
                    log("[Cloud] 用户资料上传成功")
                } else {
                    val err = result.exceptionOrNull()?.message ?: "未知错误"
                    _toastMessage.value = "上传失败: $err"
                    log("[Cloud] 用户资料上传失败: $err")
                }
            } catch (e: Exception) {
                _toastMessage.value = "上传异常: ${e.message}"
                log("[Cloud] 用户资料上传异常: ${e.message}")
            } finally {
                _cloudState.value = _cloudState.value.copy(profileUpdating = false)
            }
        }
    }

}
