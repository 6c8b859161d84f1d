/*
 * Negates an Int: 5 gives -5, but Int.MIN_VALUE overflows and returns itself.
 */
package com.oblafen.ring.ui.health

private object NegateIntFirst : (Int) -> Int {
    override operator fun invoke(value: Int): Int = -value
}
