/*
 * Pairs a weekday name resource and day of month with their DateKey.
 */
package com.oblafen.ring.ui.health

import androidx.annotation.StringRes

import com.oblafen.ring.domain.date.DateKey

internal data class HealthQuickDate(
    @param:StringRes val dayNameRes: Int,
    val dayOfMonth: Int,
    val dateKey: DateKey,
)
