/*
 * Runs the SDK capability probe and turns its per-function results and summary flags into one text
 * report. Each result becomes a line with its display name and a status mark, plus an indented
 * error line when there is one. The report is then stored in _capabilityResult.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.ble.model.CapabilityState
import com.oblafen.ring.data.ble.yucheng.YcCapabilityResolver

/** 检测设备功能是否支持。 */
suspend fun DebugViewModel.checkCapabilityResult() {
        // The pair gives the summary flags (caps) and the per-function results that are listed
        // first.
        val (caps, results) = YcCapabilityResolver.resolveBySdk()
        val sb = StringBuilder()
        sb.appendLine("=== 设备功能检测结果 ===")
        sb.appendLine()
        results.forEach { r ->
            val status = when (r.state) {
                // The when has no else branch, so any new CapabilityState value needs a branch
                // here.
                CapabilityState.SUPPORTED -> "✓ 支持"
                CapabilityState.UNSUPPORTED -> "✗ 不支持"
                CapabilityState.UNKNOWN -> "? 检测失败"
            }
            sb.appendLine("${r.function.displayName}: $status")
            // A function whose result carries no error gets only its status line.
            if (r.error != null) {
                sb.appendLine("  错误: ${r.error}")
            }
        }
        sb.appendLine()
        sb.appendLine("=== 能力摘要 ===")
        sb.appendLine("心率: ${caps.supportsHeartRate}")
        sb.appendLine("血氧: ${caps.supportsBloodOxygen}")
        sb.appendLine("血压: ${caps.supportsBloodPressure}")
        sb.appendLine("计步: ${caps.supportsSteps}")
        sb.appendLine("睡眠: ${caps.supportsSleep}")
        sb.appendLine("温度: ${caps.supportsTemperature}")
        sb.appendLine("HRV: ${caps.supportsHrv}")
        sb.appendLine("运动: ${caps.supportsSport}")
        sb.appendLine("用户信息设置: ${caps.supportsUserInfoSetting}")
        sb.appendLine("运动延时断开: ${caps.supportsMotionDelayDisconnect}")
        sb.appendLine("血糖: ${caps.supportsBloodGlucose}")
        // The finished report replaces the previous value in one assignment.
        _capabilityResult.value = sb.toString()
    }
