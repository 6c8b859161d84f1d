package com.oblafen.ring.ui.common

/**
 * Does nothing; the committed index passed in is ignored.
 */
private val WheelPickerSettleCallback: (committedIndex: Long) -> Unit = {}
