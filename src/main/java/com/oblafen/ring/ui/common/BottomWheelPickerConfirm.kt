/*
 * Confirms a one-wheel picker by settling the list state and resolving an index from it. The index
 * is mapped to a value using the options and initial value. The tracked index is stored before
 * onConfirm receives the value.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

private suspend fun bottomWheelPickerConfirm(
    listState: LazyListState,
    options: List<WheelPickerOption>,
    initialValue: Int,
    onConfirm: (Int) -> Unit,
    currentSelectedIndex: MutableIntState
) {
    val index = settleAndResolveWheelPickerIndex(listState, options.size, currentSelectedIndex.intValue)
    val value = wheelPickerValueForIndex(options, index, initialValue)
    currentSelectedIndex.intValue = index
    onConfirm(value)
}
