/*
 * Negates an Int: -3 gives 3, but Int.MIN_VALUE overflows and returns itself.
 */
package com.oblafen.ring.ui.health

private object NegateIntSecond : (Int) -> Int {
    override operator fun invoke(value: Int): Int = -value
}
