package com.oblafen.ring.ui.device

/**
 * A no-op function object that fits any () -> Unit callback parameter.
 */
internal object EmptyCallback : () -> Unit {
    override fun invoke() {}
}
