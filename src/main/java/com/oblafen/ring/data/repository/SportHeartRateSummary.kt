/*
 * Holds average, minimum and maximum heart rate, each possibly absent.
 */
package com.oblafen.ring.data.repository

data class SportHeartRateSummary(
    val average: Int?,
    val minimum: Int?,
    val maximum: Int?,
)
