package com.oblafen.ring.ui.health

/**
 * Four action states that measurementActionState chooses among in priority order.
 */
enum class MeasurementActionState {
    IDLE,
    MEASURING,
    COMPLETED,
    FAILED
}
