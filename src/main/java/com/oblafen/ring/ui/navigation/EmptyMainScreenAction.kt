/*
 * A shared callback that does nothing when invoked.
 */
package com.oblafen.ring.ui.navigation

internal object EmptyMainScreenAction : () -> Unit {
    override fun invoke() = Unit
}
