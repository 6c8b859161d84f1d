/*
 * Dismiss action for the exit dialog: invoking it only sets showExitConfirm to false.
 */
package com.oblafen.ring.ui.sport

import androidx.compose.runtime.MutableState

internal class DismissExitConfirm(
    private val showExitConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitConfirm.value = false
    }
}
