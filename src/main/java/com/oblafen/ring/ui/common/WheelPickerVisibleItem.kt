/*
 * Plain value holder that pairs an item index with its offset and size.
 */
package com.oblafen.ring.ui.common

internal data class WheelPickerVisibleItem(
    val index: Int,
    val offset: Int,
    val size: Int
)
