package com.oblafen.ring.ui.health

/**
 * The three periods, day, week and month, as enum constants.
 */
enum class HrvDetailTab {
    DAY,
    WEEK,
    MONTH
}
