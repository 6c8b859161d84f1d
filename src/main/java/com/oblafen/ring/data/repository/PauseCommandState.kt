/*
 * Pairs the confirmed and desired pause flags from resolvePauseCommandState.
 */
package com.oblafen.ring.data.repository

data class PauseCommandState(
    val confirmed: Boolean,
    val desired: Boolean
)
