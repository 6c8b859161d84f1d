package com.oblafen.ring.ui.sport

import com.oblafen.ring.R

// ══════════════════════════════════════════════════════════════════
// 数据类型
// ══════════════════════════════════════════════════════════════════

enum class SportType(
    val displayNameResId: Int,   // 展示在 UI 上的名称
    val outdoorTabResId: Int,    // 室外 Tab 标签
    val indoorTabResId: Int,     // 室内 Tab 标签
    val outdoorSdkType: Int,     // 室外运动传给戒指的 sportType 值
    val indoorSdkType: Int       // 室内运动传给戒指的 sportType 值
) {
    /**
     * The last two arguments are the outdoor SDK type, then the indoor one.
     */
    WALK(R.string.sport_type_walk, R.string.sport_outdoor_walk, R.string.sport_indoor_walk, 16, 17),
    RUN(R.string.sport_type_run, R.string.sport_outdoor_run, R.string.sport_indoor_run, 15, 14),
    CYCLE(R.string.sport_type_cycle, R.string.sport_outdoor_cycle, R.string.sport_indoor_cycle, 3, 19);

    /**
     * Picks the value sent to the ring, so RUN indoor gives 14 and CYCLE outdoor gives 3.
     */
    fun sdkType(isOutdoor: Boolean): Int = if (isOutdoor) outdoorSdkType else indoorSdkType
}
