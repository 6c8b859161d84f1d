/*
 * Lists six health metrics, each paired with a lowercase snake_case string key.
 */
package com.oblafen.ring.data.health.analysis

enum class DailyHealthScoreMetric(val rawValue: String) {
    SLEEP("sleep"),
    ACTIVITY("activity"),
    HEART_RATE("heart_rate"),
    BLOOD_OXYGEN("blood_oxygen"),
    TEMPERATURE("temperature"),
    PRESSURE("pressure"),
}
