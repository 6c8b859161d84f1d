/*
 * Function object that returns whether the list state has a scroll in progress at the moment it is
 * called.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.lazy.LazyListState

private class WheelPickerScrolling(
    private val listState: LazyListState,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return listState.isScrollInProgress
    }
}
