/*
 * Shared corner shapes for the UI, running from square up to 20 dp.
 */
package com.oblafen.ring.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// 圆角
object RingRadius {
    val none = RoundedCornerShape(0.dp)
    val xs   = RoundedCornerShape(4.dp)
    val sm   = RoundedCornerShape(8.dp)
    val md   = RoundedCornerShape(12.dp)
    val lg   = RoundedCornerShape(16.dp)
    val xl   = RoundedCornerShape(20.dp)
    /**
     * CircleShape rounds each corner by half the shorter side, so wide components become capsules.
     */
    val pill = CircleShape                  // 圆形
}
