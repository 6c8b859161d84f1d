/*
 * Holds one heart-rate reading; measureMode defaults to 0 and source to device_history.
 */
package com.oblafen.ring.data.ble.model

data class BleHeartRateRecord(
    val timestamp: Long,
    val bpm: Int,
    val measureMode: Int = 0,
    val source: String = "device_history"
)
