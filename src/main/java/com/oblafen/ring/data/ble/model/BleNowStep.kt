/*
 * Bundles nullable current step, calorie and distance values with a raw map.
 */
package com.oblafen.ring.data.ble.model

data class BleNowStep(
    val dataType: Int?,
    val nowStep: Int?,
    val nowCalorie: Int?,
    val nowDistance: Int?,
    val supportOk: Int?,
    val raw: Map<*, *>
)
