/*
 * Creates a new observable Compose boolean state that starts as false; each call returns a
 * separate holder.
 */
package com.oblafen.ring.ui.health

import androidx.compose.runtime.mutableStateOf

internal fun HeartRateDetailListIsExpanded() = mutableStateOf(false)
