/*
 * Singleton zero-argument callback; invoking it has no effect.
 */
package com.oblafen.ring.ui.health

/** 空操作的默认回调。 */
internal object EcgWearGuideDismiss : () -> Unit {
    override fun invoke() = Unit
}
