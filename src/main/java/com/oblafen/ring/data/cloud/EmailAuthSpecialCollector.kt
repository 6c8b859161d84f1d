/*
 * Forwards each emitted cloud session downstream as its email, and emits null when the session
 * itself is null.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.data.session.CloudSession
import kotlinx.coroutines.flow.FlowCollector

class EmailAuthSpecialCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<CloudSession?> {
    override suspend fun emit(value: CloudSession?) {
        collector.emit(value?.email)
    }
}
