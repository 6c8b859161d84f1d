/*
 * Private singleton zero-argument callback whose invoke does nothing and returns Unit.
 */
package com.oblafen.ring.ui.onboarding

private object LocaleSetupDismiss : () -> Unit {
    override fun invoke() = Unit
}
