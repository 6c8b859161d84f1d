package com.oblafen.ring.ui.health

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// A double tap on the inline chart opens the wave preview
internal suspend fun PointerInputScope.detectWavePreviewTaps(showWavePreview: MutableState<Boolean>) {
    // Only onDoubleTap is set, so single taps and long presses do nothing.
    detectTapGestures(onDoubleTap = WavePreviewTapHandler(showWavePreview))
}
