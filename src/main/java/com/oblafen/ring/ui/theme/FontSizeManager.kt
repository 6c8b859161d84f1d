/*
 * Holds the app-wide font size scale as a state flow that starts at medium, and changeScale
 * publishes new values to its collectors.
 */
package com.oblafen.ring.ui.theme

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 全局字号管理器 */
object FontSizeManager {
    private val _currentScale = MutableStateFlow(FontSizeScale.MEDIUM)
    val currentScale: StateFlow<FontSizeScale> = _currentScale

    fun changeScale(scale: FontSizeScale) {
        _currentScale.value = scale
    }
}
