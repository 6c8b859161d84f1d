/*
 * Wraps an update callback as a Function0 that forwards each call unchanged.
 */
package com.oblafen.ring.ui.profile

internal class AppUpdateOnUpdate(
    private val onUpdate: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onUpdate()
    }
}
