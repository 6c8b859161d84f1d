/*
 * Holds the mock data date key and a flag for health data generation.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.RingApp
import java.time.LocalDate

/**
 * The default key is computed again on each construction that leaves it out.
 */
data class MockDataState(
    val selectedDateKey: String = defaultMockDateKey(),
    val isGeneratingHealthData: Boolean = false,
)

/** 默认模拟日期：应用时区的“昨天”（yyyy-MM-dd），与 selectedMockDate 的兜底一致；无应用实例时用系统日期。 */
fun defaultMockDateKey(): String =
    RingApp.instance?.appDateProvider?.yesterday()?.toString() ?: LocalDate.now().minusDays(1).toString()
