/*
 * Exposes RingApp.hasActiveSportSession as a no-argument Boolean function for callers that take
 * one.
 */
package com.oblafen.ring

internal class HasActiveSportSessionCheck(
    private val app: RingApp,
) : () -> Boolean {
    override fun invoke(): Boolean = app.hasActiveSportSession()
}
