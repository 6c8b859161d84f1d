/*
 * Private singleton callback that accepts UnitSettings, ignores it and returns Unit.
 */
package com.oblafen.ring.ui.onboarding

import com.oblafen.ring.data.user.UnitSettings

private object UnitSetupUnitChanged : (UnitSettings) -> Unit {
    override fun invoke(settings: UnitSettings) = Unit
}
