/*
 * Wraps a no-argument confirm callback as a function object that forwards every call.
 */
package com.oblafen.ring.ui.common

private class PickerShellConfirm(
    private val onConfirm: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onConfirm()
    }
}
