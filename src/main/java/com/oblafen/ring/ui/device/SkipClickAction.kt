/*
 * Wraps a skip callback so that each invocation logs the click and then runs it.
 */
package com.oblafen.ring.ui.device

import com.oblafen.ring.core.logging.AppLogger

internal class SkipClickAction(
    private val onSkip: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        AppLogger.d("Onboarding", "DeviceScan skip clicked")
        onSkip()
    }
}
