/*
 * Wraps a no-argument dismiss callback as a function object that forwards every call.
 */
package com.oblafen.ring.ui.common

private class PickerShellDismiss(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
