/*
 * Function object that writes each index it receives into the right wheel's shared selection
 * state.
 */
package com.oblafen.ring.ui.common

import androidx.compose.runtime.MutableIntState

private class BottomDualWheelPickerRightIndexChange(
    private val rightCurrentSelectedIndex: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        rightCurrentSelectedIndex.intValue = index
    }
}
