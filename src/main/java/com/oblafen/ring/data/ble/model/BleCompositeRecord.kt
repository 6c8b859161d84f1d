/*
 * Holds one timestamped set of readings in which every metric is nullable and defaults to null, so
 * a record can carry any subset of them.
 */
package com.oblafen.ring.data.ble.model

data class BleCompositeRecord(
    val timestamp: Long,
    val steps: Int? = null,
    val heartRate: Int? = null,
    val diastolic: Int? = null,
    val systolic: Int? = null,
    val spo2: Int? = null,
    val respiratoryRate: Int? = null,
    val hrv: Int? = null,
    val cvrr: Int? = null,
    val temperature: Double? = null,
    val bodyFat: Double? = null,
    val bloodSugar: Int? = null,
    val source: String = "device_history",
)
