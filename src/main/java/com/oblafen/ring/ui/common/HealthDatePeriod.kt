/*
 * Lists three time spans as enum values: day, week and month.
 */
package com.oblafen.ring.ui.common

enum class HealthDatePeriod {
    DAY,
    WEEK,
    MONTH
}
