/*
 * Optional snapshot of steps, calories, distance and record time, all defaulting to null.
 */
package com.oblafen.ring.ui.sport

private data class SportRealtimeBaseline(
    val steps: Int? = null,
    val calories: Int? = null,
    val distance: Int? = null,
    val recordTime: Int? = null
)
