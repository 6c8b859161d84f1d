/*
 * Flow of Booleans that passes each collection through to the upstream flow, routed through
 * WheelPickerNotScrollingCollector. As a result, collectors receive only the false values.
 */
package com.oblafen.ring.ui.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class WheelPickerNotScrollingFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WheelPickerNotScrollingCollector(collector))
    }
}
