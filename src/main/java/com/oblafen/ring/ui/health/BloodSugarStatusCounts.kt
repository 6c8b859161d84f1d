/*
 * Tallies blood sugar readings by status and adds two tallies field by field.
 */
package com.oblafen.ring.ui.health

data class BloodSugarStatusCounts(
    val normal: Int = 0,
    val high: Int = 0,
    val low: Int = 0,
) {
    /**
     * Recomputed on every read; for example, 3 normal, 1 high and 0 low gives 4.
     */
    val total: Int
        get() = normal + high + low

    operator fun plus(other: BloodSugarStatusCounts): BloodSugarStatusCounts {
        return BloodSugarStatusCounts(
            normal = normal + other.normal,
            high = high + other.high,
            low = low + other.low,
        )
    }
}
