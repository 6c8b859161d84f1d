/*
 * Flow collector that hands every emitted index straight to the onSelectedIndexChanged callback.
 */
package com.oblafen.ring.ui.common

import kotlinx.coroutines.flow.FlowCollector

private class WheelPickerIndexCollector(
    private val onSelectedIndexChanged: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onSelectedIndexChanged(value)
    }
}
