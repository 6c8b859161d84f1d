/*
 * Callable that forwards the given reason string to the app's sport reconnect request.
 */
package com.oblafen.ring

internal class ReconnectRequester(
    private val ringApp: RingApp,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        ringApp.requestSportReconnect(reason)
    }
}
