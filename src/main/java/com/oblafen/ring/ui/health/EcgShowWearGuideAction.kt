/*
 * A no-argument callback that sets the shared wear-guide flag to true.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState

internal class EcgShowWearGuideAction(
    private val showWearGuide: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWearGuide.value = true
    }
}
