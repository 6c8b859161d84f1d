/*
 * Declares a click handler that does nothing when invoked.
 */
package com.oblafen.ring.ui.health

private val BloodSugarIconClick: () -> Unit = {}
