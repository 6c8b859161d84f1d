/*
 * Holds total sleep minutes alongside deep, light and rem minute counts.
 */
package com.oblafen.ring.domain.repository

data class SleepSummary(
    val totalMinutes: Int,
    val deepMinutes: Int,
    val lightMinutes: Int,
    val remMinutes: Int
)
