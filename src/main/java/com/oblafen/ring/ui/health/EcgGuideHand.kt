/*
 * A two-value choice between the left hand and the right hand.
 */
package com.oblafen.ring.ui.health

internal enum class EcgGuideHand {
    LEFT,
    RIGHT,
}
