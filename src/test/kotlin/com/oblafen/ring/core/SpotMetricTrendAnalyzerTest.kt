/*
 * Pins how SpotMetricTrendAnalyzer turns a list of statuses into a level and a trend type, and
 * where the value policies put their bounds. Raw uric acid values first pass through the policy,
 * so the first test checks the two steps chained together. The remaining cases each reach a
 * different branch of the analyzer.
 */
package com.oblafen.ring.core

import com.oblafen.ring.core.common.SpotMetricStatus.HIGH
import com.oblafen.ring.core.common.SpotMetricStatus.LOW
import com.oblafen.ring.core.common.SpotMetricStatus.NORMAL
import com.oblafen.ring.core.common.SpotMetricTrendAnalyzer
import com.oblafen.ring.core.common.SpotMetricTrendLevel
import com.oblafen.ring.core.common.SpotMetricTrendSummary
import com.oblafen.ring.core.common.SpotMetricTrendType
import com.oblafen.ring.core.common.SpotMetricValuePolicy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpotMetricTrendAnalyzerTest {
    private fun summary(level: SpotMetricTrendLevel, type: SpotMetricTrendType) = SpotMetricTrendSummary(level, type)

    @Test
    fun analysesStoredStatusesIntoATrend() {
        // 420 is still NORMAL, so 450 and 480 both map to HIGH; the two highs make this a high
        // tendency.
        val statuses = listOf(300.0, 450.0, 480.0).map(SpotMetricValuePolicy::uricAcidStatus)
        assertEquals(summary(SpotMetricTrendLevel.ATTENTION, SpotMetricTrendType.HIGH_TENDENCY),
            SpotMetricTrendAnalyzer.analyze(statuses))
    }

    @Test
    fun coversEveryBranch() {
        // One status is too few to judge, so the level is INSUFFICIENT and the type UNKNOWN.
        assertEquals(summary(SpotMetricTrendLevel.INSUFFICIENT, SpotMetricTrendType.UNKNOWN),
            SpotMetricTrendAnalyzer.analyze(listOf(HIGH)))
        assertEquals(summary(SpotMetricTrendLevel.ATTENTION, SpotMetricTrendType.LOW_TENDENCY),
            SpotMetricTrendAnalyzer.analyze(listOf(LOW, LOW, NORMAL)))
        // A HIGH and a LOW in one list give a mixed fluctuation, even though half of the list is
        // normal.
        assertEquals(summary(SpotMetricTrendLevel.ATTENTION, SpotMetricTrendType.MIXED_FLUCTUATION),
            SpotMetricTrendAnalyzer.analyze(listOf(HIGH, LOW, NORMAL, NORMAL)))
        // Two HIGH beside two NORMAL count as mostly normal, while two LOW out of three above
        // count as a low tendency.
        assertEquals(summary(SpotMetricTrendLevel.STABLE, SpotMetricTrendType.MOSTLY_NORMAL),
            SpotMetricTrendAnalyzer.analyze(listOf(HIGH, HIGH, NORMAL, NORMAL)))
    }

    @Test
    fun thresholdsDifferAtTheirUpperBound() {
        // The uric acid bound includes its upper value, so 420 is NORMAL; the blood lipid bound
        // excludes it, so 5.2 is already HIGH.
        assertEquals(NORMAL, SpotMetricValuePolicy.uricAcidStatus(420.0))
        assertEquals(HIGH, SpotMetricValuePolicy.bloodLipidStatus(5.2))
        assertEquals(LOW, SpotMetricValuePolicy.bloodLipidStatus(3.0))
    }
}
