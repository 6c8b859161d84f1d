/*
 * Forwards the dont-show-again value read at invocation time, not at construction, to the confirm
 * handler.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState

/** 确认开始测量，应用「不再显示」选项。 */
internal class EcgWearGuideConfirm(
    private val onConfirm: (Boolean) -> Unit,
    private val dontShowAgainState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(dontShowAgainState.value)
    }
}
