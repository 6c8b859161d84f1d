/*
 * Moves the shared calendar back one month, counting months from 0 to 11.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableIntState

/** 日历翻页 */
internal class MonthBackAction(
    private val calendarMonth: MutableIntState,
    private val calendarYear: MutableIntState
) : () -> Unit {
    override operator fun invoke() {
        // Wrapping past 0 also lowers the year, so month 0 of year Y becomes month 11 of Y-1.
        if (calendarMonth.intValue == 0) {
            calendarMonth.intValue = 11
            calendarYear.intValue -= 1
        } else {
            calendarMonth.intValue -= 1
        }
    }
}
