/*
 * Holds one uric acid reading; as a BleSpotMetricRecord it exposes its timestamp.
 */
package com.oblafen.ring.data.ble.model

data class BleUricAcidRecord(
    override val timestamp: Long,
    val uricAcidUmol: Double,
    val measureMode: Int = 0,
    val source: String = "device_history"
) : BleSpotMetricRecord
