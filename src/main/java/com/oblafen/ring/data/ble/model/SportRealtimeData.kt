/*
 * Holds a snapshot of live workout readings, all nullable; the display getters prefer
 * current-session figures over all-day totals.
 */
package com.oblafen.ring.data.ble.model

/**
 * 运动实时数据
 *
 * 包含心率、步数、卡路里、距离等运动数据
 */
data class SportRealtimeData(
    val heartRate: Int? = null,        // 心率
    val steps: Int? = null,            // 步数
    val calories: Int? = null,         // 卡路里
    val distance: Int? = null,         // 距离
    val sportSteps: Int? = null,       // 当前运动步数
    val sportCalories: Int? = null,    // 当前运动消耗卡路里
    val sportDistance: Int? = null,    // 当前运动距离
    val recordTime: Int? = null,
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Uses the all-day count only when the session count is null, so a session value of 0 still
     * wins.
     */
    val displaySteps: Int?
        get() = sportSteps ?: steps

    val displayCalories: Int?
        get() = sportCalories ?: calories

    val displayDistance: Int?
        get() = sportDistance ?: distance

    /**
     * Nulls are skipped, so steps 0 with a null heart rate gives false.
     */
    fun hasMotionValue(): Boolean {
        return listOfNotNull(displaySteps, displayCalories, displayDistance, heartRate)
            .any { it > 0 }
    }
}
