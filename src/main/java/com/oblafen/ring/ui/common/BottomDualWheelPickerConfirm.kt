/*
 * Confirms a two-wheel picker by settling each wheel's list state and resolving it to an index
 * from the option count and the last tracked index. Each index is then mapped to a value using its
 * wheel's options and initial value. Both tracked indices are written back before onConfirm
 * receives the left and right values.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

private suspend fun bottomDualWheelPickerConfirm(
    leftListState: LazyListState,
    leftOptions: List<WheelPickerOption>,
    rightListState: LazyListState,
    rightOptions: List<WheelPickerOption>,
    leftInitialValue: Int,
    rightInitialValue: Int,
    onConfirm: (Int, Int) -> Unit,
    leftCurrentSelectedIndex: MutableIntState,
    rightCurrentSelectedIndex: MutableIntState
) {
    val leftIndex = settleAndResolveWheelPickerIndex(
        leftListState,
        leftOptions.size,
        leftCurrentSelectedIndex.intValue
    )
    val rightIndex = settleAndResolveWheelPickerIndex(
        rightListState,
        rightOptions.size,
        rightCurrentSelectedIndex.intValue
    )
    val leftValue = wheelPickerValueForIndex(leftOptions, leftIndex, leftInitialValue)
    val rightValue = wheelPickerValueForIndex(rightOptions, rightIndex, rightInitialValue)
    // Stores the resolved indices so the tracked selection matches what was confirmed, and does so
    // before the callback runs.
    leftCurrentSelectedIndex.intValue = leftIndex
    rightCurrentSelectedIndex.intValue = rightIndex
    onConfirm(leftValue, rightValue)
}
