/*
 * Pairs one ECG screen message with a flag that marks warnings.
 */
package com.oblafen.ring.ui.health

internal data class EcgUiMessage(
    val text: String,
    val isWarning: Boolean
)
