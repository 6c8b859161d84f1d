/*
 * Forwards each string emitted by a flow into the debug view model's log.
 */
package com.oblafen.ring.ui.profile.debug

import kotlinx.coroutines.flow.FlowCollector

internal class RealUploadSportLogCollector(
    private val model: DebugViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.log(value)
    }
}
