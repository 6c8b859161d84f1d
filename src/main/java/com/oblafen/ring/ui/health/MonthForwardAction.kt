/*
 * Moves the shared calendar forward one month, counting months from 0 to 11.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableIntState

internal class MonthForwardAction(
    private val calendarMonth: MutableIntState,
    private val calendarYear: MutableIntState
) : () -> Unit {
    override operator fun invoke() {
        // Wrapping past 11 also raises the year, so month 11 of year Y becomes month 0 of Y+1.
        if (calendarMonth.intValue == 11) {
            calendarMonth.intValue = 0
            calendarYear.intValue += 1
        } else {
            calendarMonth.intValue += 1
        }
    }
}
