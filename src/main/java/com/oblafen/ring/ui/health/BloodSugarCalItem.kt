/*
 * Pairs an integer calType code with an integer labelRes value.
 */
package com.oblafen.ring.ui.health

internal data class BloodSugarCalItem(val calType: Int, val labelRes: Int)
