/*
 * Supplies the pointer-input block that listens for pinch and pan gestures.
 * detectTransformGestures keeps handling gestures until its coroutine is cancelled. Each event
 * goes to a gesture handler built on the same two states that the preview layers read.
 */
package com.oblafen.ring.ui.health

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EcgReportPreviewTransformLambda(
    private val previewZoom: MutableState<Float>,
    private val previewOffset: MutableState<Offset>,
) : suspend (PointerInputScope) -> Unit {
  override suspend fun invoke(pointerScope: PointerInputScope) {
    pointerScope.detectTransformGestures(
        onGesture = EcgReportPreviewGestureLambda(previewZoom, previewOffset),
    )
  }
}
