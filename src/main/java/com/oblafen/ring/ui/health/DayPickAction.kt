/*
 * Handles a tapped calendar day by building a date from the shared calendar year and month and
 * storing it as the selected key. It then hides the calendar and passes both date states to
 * ensureSelectedInQuickView.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.oblafen.ring.domain.date.DateKey
import java.time.LocalDate

internal class DayPickAction(
    private val calendarYear: MutableIntState,
    private val calendarMonth: MutableIntState,
    private val selectedDateKey: MutableState<DateKey>,
    private val calendarVisible: MutableState<Boolean>,
    private val quickSelectStartDateKey: MutableState<DateKey>
) : (Int) -> Unit {
    override operator fun invoke(day: Int) {
        // calendarMonth runs from 0 to 11, so it is raised by one for LocalDate. For example,
        // month 1 and day 29 give February 29, which throws DateTimeException in a non-leap year.
        val picked = LocalDate.of(
            calendarYear.intValue,
            calendarMonth.intValue + 1,
            day
        )
        selectedDateKey.value = DateKey.fromLocalDate(picked)
        calendarVisible.value = false
        // Runs last, so it receives the already updated selected key.
        ensureSelectedInQuickView(quickSelectStartDateKey, selectedDateKey)
    }
}
