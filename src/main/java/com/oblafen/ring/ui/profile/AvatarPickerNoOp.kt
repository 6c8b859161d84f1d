/*
 * Singleton Function0 that does nothing when invoked, for places that require a callback.
 */
package com.oblafen.ring.ui.profile

internal object AvatarPickerNoOp : Function0<Unit> {
    override fun invoke() {}
}
