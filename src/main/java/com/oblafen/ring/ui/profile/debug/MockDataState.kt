package com.oblafen.ring.ui.profile.debug

/**
 * Each construction without selectedDateKey calls defaultMockDateKey() again.
 */
data class MockDataState(
    val selectedDateKey: String = defaultMockDateKey(),
    val isGeneratingHealthData: Boolean = false,
)
