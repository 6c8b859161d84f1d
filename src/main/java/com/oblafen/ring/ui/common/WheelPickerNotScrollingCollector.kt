package com.oblafen.ring.ui.common

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the values that report scrolling has stopped.
internal class WheelPickerNotScrollingCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * A true value is dropped, while every false value, repeats included, goes downstream.
     */
    override suspend fun emit(value: Boolean) {
        if (!value) {
            downstream.emit(value)
        }
    }
}
