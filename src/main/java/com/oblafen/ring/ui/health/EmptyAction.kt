/*
 * A shared callback that does nothing and changes no state.
 */
package com.oblafen.ring.ui.health

private object EmptyAction : () -> Unit {
    override operator fun invoke() = Unit
}
