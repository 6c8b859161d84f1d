/*
 * Describes one bottom tab: its route, label, and plain and selected icon resource ids.
 */
package com.oblafen.ring.ui.common

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class BottomNavItem(
    val route: String,
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int,
    @DrawableRes val iconResActive: Int,
)
