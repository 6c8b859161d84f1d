/*
 * Lists the day, week and month tabs for pressure details.
 */
package com.oblafen.ring.ui.health

enum class PressureDetailTab {
    DAY,
    WEEK,
    MONTH,
}
