/*
 * Wraps a dismiss callback as a Function0 that forwards each call.
 */
package com.oblafen.ring.ui.profile

internal class AppUpdateOnDismiss(
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDismiss()
    }
}
