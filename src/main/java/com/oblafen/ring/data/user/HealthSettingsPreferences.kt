/*
 * Keeps app-wide health settings in one private SharedPreferences file with no per-user or
 * per-device scoping. save writes the goals, interval, wrist side and auto-measure switch in a
 * single edit. The metric layout mode, the ECG wear-guide flag and the pending-sync flag are each
 * written on their own. Every getter falls back to a fixed default when its key has never been
 * written.
 */
package com.oblafen.ring.data.user

import android.content.Context

class HealthSettingsPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 保存健康设置（步数目标、睡眠目标、测量间隔、佩戴手腕、自动测量等）
    fun save(
        stepGoal: String,
        sleepGoal: String,
        measureInterval: String,
        wristLeft: Boolean,
        autoMeasureEnabled: Boolean = true
    ) {
        prefs.edit()
            .putString(KEY_STEP_GOAL, stepGoal)
            .putString(KEY_SLEEP_GOAL, sleepGoal)
            .putString(KEY_MEASURE_INTERVAL, measureInterval)
            .putBoolean(KEY_WRIST_LEFT, wristLeft)
            .putBoolean(KEY_AUTO_MEASURE_ENABLED, autoMeasureEnabled)
            .apply()
    }

    // 是否为待同步到设备的设置
    var isPendingDeviceSync: Boolean
        get() = prefs.getBoolean(KEY_PENDING_DEVICE_SYNC, false)
        set(value) = prefs.edit().putBoolean(KEY_PENDING_DEVICE_SYNC, value).apply()

    // 获取步数目标
    fun getStepGoal(): String = prefs.getString(KEY_STEP_GOAL, DEFAULT_STEP_GOAL) ?: DEFAULT_STEP_GOAL

    // 获取睡眠目标
    fun getSleepGoal(): String = prefs.getString(KEY_SLEEP_GOAL, DEFAULT_SLEEP_GOAL) ?: DEFAULT_SLEEP_GOAL

    // 获取测量间隔
    fun getMeasureInterval(): String {
        val stored = prefs.getString(KEY_MEASURE_INTERVAL, DEFAULT_MEASURE_INTERVAL) ?: DEFAULT_MEASURE_INTERVAL
        // "30 min" and "1 h" are mapped to the same label style the default uses, so "1 h" returns
        // "60 分钟". Any other stored text is returned unchanged.
        return when (stored) {
            "30 min" -> "30 分钟"
            "1 h" -> "60 分钟"
            else -> stored
        }
    }

    // 获取佩戴手腕设置
    fun isWristLeft(): Boolean = prefs.getBoolean(KEY_WRIST_LEFT, true)

    // 获取自动测量开关
    fun isAutoMeasureEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_MEASURE_ENABLED, true)

    fun getHealthMetricLayoutMode(): String {
        // The stored text is returned as written: whatever string setHealthMetricLayoutMode
        // received comes back, not only the list or grid constants.
        return prefs.getString(KEY_HEALTH_METRIC_LAYOUT_MODE, HEALTH_METRIC_LAYOUT_LIST) ?: HEALTH_METRIC_LAYOUT_LIST
    }

    fun setHealthMetricLayoutMode(mode: String) {
        prefs.edit().putString(KEY_HEALTH_METRIC_LAYOUT_MODE, mode).apply()
    }

    /** 心电测量前是否展示佩戴引导弹窗（默认开启） */
    fun shouldShowEcgWearGuide(): Boolean = prefs.getBoolean(KEY_SHOW_ECG_WEAR_GUIDE, true)

    fun setShowEcgWearGuide(show: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_ECG_WEAR_GUIDE, show).apply()
    }

    companion object {
        private const val PREFS_NAME = "health_settings_prefs"
        private const val KEY_STEP_GOAL = "step_goal"
        private const val KEY_SLEEP_GOAL = "sleep_goal"
        private const val KEY_MEASURE_INTERVAL = "measure_interval"
        private const val KEY_WRIST_LEFT = "wrist_left"
        private const val KEY_AUTO_MEASURE_ENABLED = "auto_measure_enabled"
        private const val KEY_PENDING_DEVICE_SYNC = "pending_device_sync"
        private const val KEY_HEALTH_METRIC_LAYOUT_MODE = "health_metric_layout_mode"
        private const val KEY_SHOW_ECG_WEAR_GUIDE = "show_ecg_wear_guide"
        /**
         * These two layout constants are public so callers can pass and compare layout modes.
         */
        const val HEALTH_METRIC_LAYOUT_LIST = "list"
        const val HEALTH_METRIC_LAYOUT_GRID = "grid"

        private const val DEFAULT_STEP_GOAL = "10000 步"
        private const val DEFAULT_SLEEP_GOAL = "8 h"
        private const val DEFAULT_MEASURE_INTERVAL = "30 分钟"
    }
}
