/*
 * Carries an integer range plus the latest value and its label as text.
 */
package com.oblafen.ring.ui.health

internal data class BoHeroData(
    val rangeMin: Int,
    val rangeMax: Int,
    val latestValue: String,
    val latestLabel: String,
)
