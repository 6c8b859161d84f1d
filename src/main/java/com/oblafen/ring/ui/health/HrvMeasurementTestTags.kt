package com.oblafen.ring.ui.health

/**
 * Holds the test tag constant for the measurement orbit node.
 */
object HrvMeasurementTestTags {
    const val Orbit = "hrv-measurement-orbit"
}
