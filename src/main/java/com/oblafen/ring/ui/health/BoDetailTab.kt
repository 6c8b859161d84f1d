/*
 * Lists the day, week and month periods a detail screen offers.
 */
package com.oblafen.ring.ui.health

enum class BoDetailTab {
    DAY,
    WEEK,
    MONTH
}
