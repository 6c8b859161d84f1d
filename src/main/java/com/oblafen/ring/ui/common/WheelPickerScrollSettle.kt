/*
 * Snaps a wheel once it settles: it reports the centered index, then animates that item to the top
 * with zero offset.
 */
package com.oblafen.ring.ui.common

import androidx.compose.foundation.lazy.LazyListState

private suspend fun wheelPickerScrollSettle(
    isScrolling: Boolean,
    listState: LazyListState,
    options: List<WheelPickerOption>,
    onSelectedIndexChanged: (Int) -> Unit
) {
    // With no centered index, nothing is reported and nothing scrolls.
    val index = listState.centeredWheelPickerIndex(options.size) ?: return
    onSelectedIndexChanged(index)
    // This check skips the animation when the item is already exactly aligned.
    if (listState.firstVisibleItemIndex != index || listState.firstVisibleItemScrollOffset != 0) {
        listState.animateScrollToItem(index)
    }
}
