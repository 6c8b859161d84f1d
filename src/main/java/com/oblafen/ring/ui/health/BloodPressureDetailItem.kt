/*
 * Holds one systolic/diastolic reading with title and sub strings plus a Long sortTime.
 */
package com.oblafen.ring.ui.health

internal data class BloodPressureDetailItem(
    val sortTime: Long,
    val title: String,
    val systolic: Int,
    val diastolic: Int,
    val sub: String
)
