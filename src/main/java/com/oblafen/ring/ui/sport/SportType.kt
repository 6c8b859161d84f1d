package com.oblafen.ring.ui.sport

import com.oblafen.ring.R
import com.oblafen.ring.ui.navigation.Routes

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

/**
 * Maps a stored sport type such as "indoor_run" to its UI type; an unknown value shows as walking.
 */
internal fun String.toUiSportType(): SportType =
    when (removePrefix("indoor_").removePrefix("outdoor_")) {
        "run" -> SportType.RUN
        "cycle" -> SportType.CYCLE
        else -> SportType.WALK
    }

/**
 * The live sport route for a ring sport type, e.g. 14 gives "sport_active/run/false"; null for a
 * type that no UI sport uses.
 */
fun activeSportRouteForSdkType(sdkSportType: Int?): String? {
    val type = SportType.entries.firstOrNull {
        it.outdoorSdkType == sdkSportType || it.indoorSdkType == sdkSportType
    } ?: return null
    return Routes.SportActive.createRoute(type.name.lowercase(), type.outdoorSdkType == sdkSportType)
}
