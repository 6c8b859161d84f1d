/*
 * Zero-argument callback that reports the right hand to the supplied hand-selection handler.
 */
package com.oblafen.ring.ui.health

/** 右手引导：选择右手。 */
internal class EcgRightHandSelect(
    private val onHandSelected: (EcgGuideHand) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onHandSelected(EcgGuideHand.RIGHT)
    }
}
