/*
 * Wraps the avatar picker's dismiss callback as a forwarding Function0.
 */
package com.oblafen.ring.ui.profile

internal class AvatarPickerDismiss(
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDismiss()
    }
}
