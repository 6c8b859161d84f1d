package com.oblafen.ring.ui.sport

import com.oblafen.ring.data.local.entity.ActivityDailySummaryEntity

/**
 * Maps a daily activity summary to its total calories.
 */
internal val ActivityTotalCaloriesSelector: (ActivityDailySummaryEntity) -> Int = { it.totalCalories }
