package com.oblafen.ring.ui.device

/**
 * A no-op function object that fits any () -> Unit callback parameter.
 */
internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
