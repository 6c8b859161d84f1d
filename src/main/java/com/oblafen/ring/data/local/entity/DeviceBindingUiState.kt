package com.oblafen.ring.data.local.entity

// 设备绑定 UI 状态
enum class DeviceBindingUiState {
    /**
     * NoDevice is its own state, separate from Unbound.
     */
    NoDevice,   // 无设备
    Bound,      // 已绑定
    Unbound     // 未绑定
}
