/*
 * Decides whether a new ring operation may start while another runs, and gives each operation type
 * a conflict reason text, a priority and a default timeout. The rules live in conflicts;
 * isCompatible and getConflictReason build on it, and the reason branches follow the same order so
 * the text names the rule that fired.
 */
package com.oblafen.ring.data.ble.command

object CommandConflictPolicy {

    /**
     * type1 is passed as the running operation, and the REALTIME_SPORT rule checks only that side,
     * so argument order matters.
     */
    fun isCompatible(type1: RingOperationType, type2: RingOperationType): Boolean {
        return !conflicts(type1, type2)
    }

    fun conflicts(current: RingOperationType?, new: RingOperationType): Boolean {
        // No running operation, or NONE, never conflicts; a repeat of the same type is allowed
        // next, even for OTA or a measurement, because that check runs before the others.
        if (current == null || current == RingOperationType.NONE) return false
        
        return when {
            current == new -> false
            current == RingOperationType.OTA -> true
            new == RingOperationType.OTA -> true
            current.isActiveMeasurement() -> true
            new.isActiveMeasurement() -> true
            current == RingOperationType.HISTORY_SYNC -> true
            new == RingOperationType.HISTORY_SYNC -> true
            current == RingOperationType.HISTORY_DELETE -> true
            new == RingOperationType.HISTORY_DELETE -> true
            current == RingOperationType.DEVICE_SETTING -> true
            new == RingOperationType.DEVICE_SETTING -> true
            // One-sided: a running REALTIME_SPORT blocks any other type, but a REALTIME_SPORT
            // arriving while another type runs is not stopped by this line.
            current == RingOperationType.REALTIME_SPORT && new != RingOperationType.REALTIME_SPORT -> true
            else -> false
        }
    }

    fun shouldExecuteImmediately(type: RingOperationType): Boolean {
        return false
    }

    fun getConflictReason(current: RingOperationType?, new: RingOperationType): String? {
        // Returns null whenever conflicts says no, so a non-null result always means a conflict.
        if (!conflicts(current, new)) return null
        if (current == null) return null

        return when {
            current == RingOperationType.OTA -> "OTA 升级进行中"
            new == RingOperationType.OTA -> "需要先完成当前操作才能开始 OTA"
            // Earlier branches win, so with MEASURE_HEART_RATE running and OTA requested, the OTA
            // text above is returned rather than this one.
            current.isActiveMeasurement() -> "${current.name} 测量进行中"
            new.isActiveMeasurement() -> "测量操作互斥，请先停止当前测量"
            current == RingOperationType.HISTORY_SYNC || new == RingOperationType.HISTORY_SYNC -> "历史数据同步进行中"
            current == RingOperationType.HISTORY_DELETE || new == RingOperationType.HISTORY_DELETE -> "历史数据删除进行中"
            current == RingOperationType.DEVICE_SETTING || new == RingOperationType.DEVICE_SETTING -> "设备设置进行中"
            current == RingOperationType.REALTIME_SPORT && new != RingOperationType.REALTIME_SPORT -> "实时运动进行中"
            else -> "操作冲突"
        }
    }

    /**
     * Listed types take fixed values. Any other type gets 2 if isActiveMeasurement and 10
     * otherwise, which is the same value as DEVICE_QUERY. NONE gets the largest possible Int.
     */
    fun getPriority(type: RingOperationType): Int {
        return when (type) {
            RingOperationType.NONE -> Int.MAX_VALUE
            RingOperationType.OTA -> 1
            RingOperationType.DEVICE_QUERY -> 10
            RingOperationType.DEVICE_SETTING -> 4
            RingOperationType.HISTORY_SYNC -> 5
            RingOperationType.HISTORY_DELETE -> 3
            RingOperationType.REALTIME_SPORT -> 6
            else -> if (type.isActiveMeasurement()) 2 else 10
        }
    }

    /**
     * This when has no else branch, so it must list every RingOperationType value, and adding a
     * new value requires adding its timeout here.
     */
    fun getDefaultTimeout(type: RingOperationType): Long {
        return when (type) {
            RingOperationType.NONE -> 0L
            RingOperationType.DEVICE_QUERY -> 15_000L
            RingOperationType.DEVICE_SETTING -> 15_000L
            RingOperationType.HISTORY_DELETE -> 30_000L
            RingOperationType.HISTORY_SYNC -> 60_000L
            RingOperationType.REALTIME_SPORT -> Long.MAX_VALUE
            RingOperationType.OTA -> Long.MAX_VALUE
            RingOperationType.MEASURE_HEART_RATE -> 120_000L
            RingOperationType.MEASURE_BLOOD_PRESSURE -> 120_000L
            RingOperationType.MEASURE_BLOOD_OXYGEN -> 120_000L
            RingOperationType.MEASURE_TEMPERATURE -> 120_000L
            RingOperationType.MEASURE_BLOOD_GLUCOSE -> 120_000L
            RingOperationType.MEASURE_PRESSURE -> 120_000L
            RingOperationType.MEASURE_BLOOD_LIPID -> 120_000L
            RingOperationType.MEASURE_URIC_ACID -> 120_000L
            RingOperationType.MEASURE_ECG -> 120_000L
            RingOperationType.MEASURE_HRV -> 180_000L
        }
    }
}
