/*
 * A no-argument Boolean function that always returns false.
 */
package com.oblafen.ring.data.ble.sync

internal object SportNeverActive : () -> Boolean {
    override fun invoke(): Boolean = false
}
