/*
 * Each collect subscribes to the upstream session flow again and wraps the downstream collector,
 * so every session arrives as its email string.
 */
package com.oblafen.ring.data.cloud

import com.oblafen.ring.data.session.CloudSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the session flow to the signed-in email.
class EmailAuthSpecialFlow(
    private val upstream: Flow<CloudSession?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(EmailAuthSpecialCollector(collector))
    }
}
