/*
 * Private singleton zero-argument callback whose invoke does nothing and returns Unit.
 */
package com.oblafen.ring.ui.onboarding

private object UnitSetupDismiss : () -> Unit {
    override fun invoke() = Unit
}
