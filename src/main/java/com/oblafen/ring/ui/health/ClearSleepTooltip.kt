/*
 * A no-argument callback that dismisses the sleep chart tooltip by clearing its shared state.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState

/** Clears the sleep chart tooltip. */
private class ClearSleepTooltip(
    private val tooltipState: MutableState<TooltipInfo?>,
) : () -> Unit {
    override fun invoke() {
        // Null makes SleepStageChartDraw skip its gold indicator line and node.
        tooltipState.value = null
    }
}
