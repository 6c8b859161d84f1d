/*
 * Lists the kinds of data that can be synced, each with a string key and a Chinese display label.
 */
package com.oblafen.ring.data.ble.model

enum class SyncDataType(val key: String, val displayName: String) {
    SLEEP("sleep", "睡眠"),
    STEPS("steps", "步数"),
    REALTIME_ACTIVITY("realtime_activity", "全天活动"),
    HEART_RATE("heart_rate", "心率"),
    BLOOD_OXYGEN("blood_oxygen", "血氧"),
    BLOOD_PRESSURE("blood_pressure", "血压"),
    PRESSURE("pressure", "压力"),
    COMPOSITE("composite", "组合数据"),
    SPOT_METRICS("spot_metrics", "血脂与尿酸"),
    SPORT_RAW("sport_raw", "运动原始数据");

    companion object {
        /**
         * Linear search by key; an unknown key yields null rather than throwing.
         */
        fun fromKey(key: String): SyncDataType? = values().firstOrNull { it.key == key }
    }
}
