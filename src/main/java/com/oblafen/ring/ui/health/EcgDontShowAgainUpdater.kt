/*
 * Writes each received Boolean into the shared dont-show-again state, so Compose readers of it
 * recompose.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState

/** 更新「不再显示」选项。 */
internal class EcgDontShowAgainUpdater(
    private val dontShowAgainState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        dontShowAgainState.value = newValue
    }
}
