/*
 * Formats one daily analysis row as date, metric type, score and device ID, separated by colons.
 */
package com.oblafen.ring.ui.profile.debug

import com.oblafen.ring.data.local.entity.DailyAnalysisEntity

internal fun dailyAnalysisSummary(it: DailyAnalysisEntity): CharSequence {
    return "${it.analysisDate}:${it.metricType}:score=${it.score}:device=${it.deviceId}"
}
