/*
 * Function object that writes each index it receives into the left wheel's shared selection state.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.MutableIntState

private class BottomDualWheelPickerLeftIndexChange(
    private val leftCurrentSelectedIndex: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        leftCurrentSelectedIndex.intValue = index
    }
}
