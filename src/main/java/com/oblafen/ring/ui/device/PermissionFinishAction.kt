/*
 * Resets both scan indicators directly, without switching dispatcher and without starting any
 * scan.
 */
package com.oblafen.ring.ui.device

internal fun permissionFinishAction(
    isScanAnimating: androidx.compose.runtime.MutableState<Boolean>,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>
) {
    isScanAnimating.value = false
    isRefreshing.value = false
}
