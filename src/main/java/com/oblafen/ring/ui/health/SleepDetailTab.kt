package com.oblafen.ring.ui.health

/** 睡眠详情页时间週期：日 / 週 / 月。 */
enum class SleepDetailTab {
    /**
     * Reordering these entries changes their ordinals and the order of entries.
     */
    DAY,
    WEEK,
    MONTH,
}
