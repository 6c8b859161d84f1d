/*
 * Zero-argument callback that turns the wave preview flag on; repeated calls leave it true.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState

internal class ShowWavePreviewAction(
    private val showWavePreview: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWavePreview.value = true
    }
}
