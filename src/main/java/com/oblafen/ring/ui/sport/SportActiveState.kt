/*
 * Enumerates the phases a sport session moves through on screen.
 */
package com.oblafen.ring.ui.sport

internal enum class SportActiveState {
    Preparing,
    Starting,
    Countdown,
    Running,
    Stopping,
    EndedPending,
    StopUnconfirmed,
    Completed,
    StartFailed,
}
