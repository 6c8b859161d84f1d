/*
 * Shared spacing steps in dp, from 2 up to 48.
 */
package com.oblafen.ring.ui.theme

import androidx.compose.ui.unit.dp

// 间距系统
object RingSpacing {
    val xxs =  2.dp
    val xs  =  4.dp
    val sm  =  8.dp
    val md  = 12.dp
    val lg  = 16.dp
    val xl  = 24.dp
    val xxl = 32.dp
    val xxxl = 48.dp
}
