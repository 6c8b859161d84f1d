/*
 * Forwarding Function0 around a dismiss callback supplied at construction.
 */
package com.oblafen.ring.ui.profile

internal class AvatarPickerOnDismiss(
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onDismiss()
    }
}
