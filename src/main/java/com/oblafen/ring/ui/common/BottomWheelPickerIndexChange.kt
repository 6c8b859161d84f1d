/*
 * Function object that writes each received index into the shared currentSelectedIndex state,
 * replacing the previous one.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.MutableIntState

private class BottomWheelPickerIndexChange(
    private val currentSelectedIndex: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        currentSelectedIndex.intValue = index
    }
}
