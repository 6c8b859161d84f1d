/*
 * Hides the calendar by setting its shared visibility flag to false. Calling it again leaves the
 * calendar hidden.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState

/** 关闭日历 */
internal class CalendarDismissAction(
    private val calendarVisible: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        calendarVisible.value = false
    }
}
