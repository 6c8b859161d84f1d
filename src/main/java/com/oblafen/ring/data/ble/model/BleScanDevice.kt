/*
 * Holds one device seen in a Bluetooth LE scan: its identity, signal strength and optional
 * readings such as battery, steps and heart rate.
 */
package com.oblafen.ring.data.ble.model

/**
 * Only the first four fields are required; every other one defaults to null, so callers can name
 * just the values they have.
 */
data class BleScanDevice(
    val deviceId: String,
    val name: String?,
    val mac: String?,
    val rssi: Int,
    val model: String? = null,
    val advMac: String? = null,
    val version: String? = null,
    val broadcastProtocol: Int? = null,
    val battery: Int? = null,
    val step: Int? = null,
    val heart: Int? = null,
    val bloodOxygen: Int? = null,
    val systolicBloodPressure: Int? = null,
    val diastolicBloodPressure: Int? = null,
    val temperature: String? = null,
    val calorie: Int? = null,
    val sleepTime: Float? = null,
    val sleepTimeText: String? = null,
    val distance: Int? = null,
    val ringNumber: Int? = null,
    val ringColor: Int? = null,
    val imageId: Int? = null,
    val bloodGlucose: Int? = null,
    val uricAcid: Int? = null,
    val bloodLipid: String? = null
)
