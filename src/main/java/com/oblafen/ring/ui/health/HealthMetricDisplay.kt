/*
 * Holds the ready-to-render content of one health metric card: its type, title and icon resources,
 * formatted value text, sub text and pill label.
 */
package com.oblafen.ring.ui.health

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal data class HealthMetricDisplay(
    val type: HealthMetricType,
    @param:StringRes val titleRes: Int,
    @param:DrawableRes val iconRes: Int,
    val value: String,
    val valueHighlight: String = "",
    val unit: String = "",
    val sub: String,
    @param:StringRes val pillRes: Int,
)
