package com.oblafen.ring.ui.health

/**
 * Defaults mean no reading: null score, zero progress, "--" texts and a no-analysis marker.
 */
data class BloodOxygenAnalysisUiState(
    val score: Int? = null, // 血氧得分
    val progress: Float = 0f, // 血氧进度
    val averageText: String = "--", // 平均血氧
    val maxText: String = "--", // 最高血氧
    val minText: String = "--", // 最低血氧
    val hasData: Boolean = false, // 是否有数据
    val suggestionText: String = "__no_analysis__", // AI的建议
)
