package com.oblafen.ring.ui.sport

import com.oblafen.ring.data.local.entity.SportSessionEntity

/**
 * Maps a sport session to its calories in kcal.
 */
internal val SportSessionCaloriesSelector: (SportSessionEntity) -> Int = { it.caloriesKcal }
