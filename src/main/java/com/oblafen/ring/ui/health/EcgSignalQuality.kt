/*
 * Holds one ECG signal quality verdict with its display range and elapsed time.
 */
package com.oblafen.ring.ui.health

internal data class EcgSignalQuality(
    val isValid: Boolean,
    val reason: EcgInvalidReason,
    val hasMeaningfulWave: Boolean,
    val displayRange: Int,
    val elapsedSeconds: Long
)
