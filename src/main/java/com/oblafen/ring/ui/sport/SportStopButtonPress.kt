package com.oblafen.ring.ui.sport

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Reports a press start on each first down and a press end once every pointer is
 * released, or when the gesture is cancelled while pressed.
 */
internal suspend fun AwaitPointerEventScope.awaitStopButtonPress(
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit,
) {
    while (true) {
        awaitFirstDown()
        onPressStart()
        try {
            while (true) {
                val event = awaitPointerEvent()
                // The press lasts until every pointer is up, not just the first one.
                if (event.changes.none { it.pressed }) {
                    break
                }
            }
        } finally {
            // This also runs on cancellation, so every onPressStart is followed by exactly one
            // onPressEnd.
            onPressEnd()
        }
    }
}
