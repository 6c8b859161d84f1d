/*
 * Holds one compile-time string constant usable as a Compose test tag.
 */
package com.oblafen.ring.ui.health

object TemperatureMeasurementTestTags
{
    const val Orbit = "temperature-measurement-orbit"
}
