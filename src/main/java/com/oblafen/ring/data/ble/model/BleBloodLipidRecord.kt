/*
 * One timestamped total cholesterol value, used as a BleSpotMetricRecord; source defaults to
 * device_history.
 */
package com.oblafen.ring.data.ble.model

data class BleBloodLipidRecord(
    override val timestamp: Long,
    val totalCholesterolMmol: Double,
    val measureMode: Int = 0,
    val source: String = "device_history",
) : BleSpotMetricRecord
