/*
 * SportClock that reads System.currentTimeMillis, in epoch milliseconds.
 */
package com.oblafen.ring.data.ble.sport

object SystemSportClock : SportClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
