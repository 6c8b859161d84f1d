/*
 * A do-nothing callback, usable wherever a no-argument action is required.
 */
package com.oblafen.ring.ui.sport

private object EmptySportHistoryAction : () -> Unit {
    override fun invoke() = Unit
}
