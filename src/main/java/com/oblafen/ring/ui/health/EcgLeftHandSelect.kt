/*
 * Zero-argument callback that reports the left hand to the supplied hand-selection handler.
 */
package com.oblafen.ring.ui.health

/** 左手引导：选择左手。 */
internal class EcgLeftHandSelect(
    private val onHandSelected: (EcgGuideHand) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onHandSelected(EcgGuideHand.LEFT)
    }
}
