/*
 * Wraps System.currentTimeMillis as a no-argument function that callers can pass around.
 */
package com.oblafen.ring.ui.profile.debug

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
