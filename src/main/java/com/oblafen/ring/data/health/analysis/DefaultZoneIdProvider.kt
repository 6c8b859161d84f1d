/*
 * Supplies the JVM's default time zone, read again on each call.
 */
package com.oblafen.ring.data.health.analysis

import java.time.ZoneId

internal object DefaultZoneIdProvider : () -> ZoneId {
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
