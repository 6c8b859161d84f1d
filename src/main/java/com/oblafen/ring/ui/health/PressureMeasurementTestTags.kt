/*
 * Holds the test tag string that identifies the pressure measurement orbit.
 */
package com.oblafen.ring.ui.health

object PressureMeasurementTestTags {
    const val Orbit = "pressure-measurement-orbit"
}
