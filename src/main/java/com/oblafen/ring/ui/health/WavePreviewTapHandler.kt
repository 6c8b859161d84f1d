/*
 * Tap callback that sets the wave preview flag, ignoring where the tap landed.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class WavePreviewTapHandler(
    private val showWavePreview: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        showWavePreview.value = true
    }
}
