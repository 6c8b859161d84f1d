/*
 * Sealed parent for metric records that share a timestamp; BleUricAcidRecord implements it.
 */
package com.oblafen.ring.data.ble.model

sealed interface BleSpotMetricRecord {
    val timestamp: Long
}
