/*
 * Function object that returns the wheel's centered index for the current option count, or null
 * when that lookup gives none.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.lazy.LazyListState

private class WheelPickerCenteredIndex(
    private val listState: LazyListState,
    private val options: List<WheelPickerOption>,
) : () -> Int? {
    override fun invoke(): Int? {
        return listState.centeredWheelPickerIndex(options.size)
    }
}
