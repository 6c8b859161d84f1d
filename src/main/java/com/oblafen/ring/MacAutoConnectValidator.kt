/*
 * Wraps RingApp.validateMacBeforeAutoConnect as a suspend function that takes a possibly null MAC
 * string.
 */
package com.oblafen.ring

internal class MacAutoConnectValidator(
    private val app: RingApp,
) : suspend (String?) -> Boolean {
    override suspend operator fun invoke(mac: String?): Boolean =
        app.validateMacBeforeAutoConnect(mac)
}
