/*
 * Single-method time source in milliseconds that a lambda can implement.
 */
package com.oblafen.ring.data.ble.sport

fun interface SportClock {
    fun nowMillis(): Long
}
