/*
 * Pins the plausibility filters that decide which ring readings are kept. Each filter is checked
 * with one value inside its range and one outside. Blood pressure is checked as a pair, and the
 * blood sugar and pressure filters are also checked for how they turn the ring's raw numbers into
 * values.
 */
package com.oblafen.ring.core

import com.oblafen.ring.core.common.BloodOxygenValueFilter
import com.oblafen.ring.core.common.BloodPressureValueFilter
import com.oblafen.ring.core.common.BloodSugarValueFilter
import com.oblafen.ring.core.common.HeartRateValueFilter
import com.oblafen.ring.core.common.HrvValueFilter
import com.oblafen.ring.core.common.PressureValueFilter
import com.oblafen.ring.core.common.TemperatureValueFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValueFiltersTest {
    @Test
    fun keepsPlausibleReadingsAndDropsTheRest() {
        assertTrue(HeartRateValueFilter.isValidBpm(72))
        assertFalse(HeartRateValueFilter.isValidBpm(0))
        // 255 is rejected as a heart rate even though it fits in an unsigned byte.
        assertFalse(HeartRateValueFilter.isValidBpm(255))
        assertTrue(BloodOxygenValueFilter.isValidSpo2(98))
        assertFalse(BloodOxygenValueFilter.isValidSpo2(101))
        assertTrue(HrvValueFilter.isValid(45))
        // HRV accepts both integer and float input; zero fails either way.
        assertFalse(HrvValueFilter.isValid(0f))
        assertTrue(PressureValueFilter.isValid(45f))
        assertFalse(PressureValueFilter.isValid(0))
        assertTrue(TemperatureValueFilter.isValidCelsius(36.6f))
        // NaN must fail the range check, not slip past it.
        assertFalse(TemperatureValueFilter.isValidCelsius(Float.NaN))
    }

    @Test
    fun bloodPressureNeedsBothValuesInRangeAndSystolicAboveDiastolic() {
        assertTrue(BloodPressureValueFilter.isValid(120, 80))
        // A reading whose systolic is not above its diastolic is invalid, even when each value is
        // in range.
        assertFalse(BloodPressureValueFilter.isValid(80, 120))
        assertFalse(BloodPressureValueFilter.isValid(120, 0))
        // The reason text quotes the pair in the same systolic/diastolic order it was given.
        assertTrue(BloodPressureValueFilter.invalidReason(80, 120).contains("80/120"))
    }

    @Test
    fun bloodSugarRawIsTenthsOfMmolL() {
        // A raw value of 56 means 5.6 mmol/L.
        assertEquals(5.6f, BloodSugarValueFilter.rawToMmolL(56), 0.0001f)
        // The same raw 56 converts to 100 mg/dL.
        assertEquals(100, BloodSugarValueFilter.rawToMgDl(56))
        assertTrue(BloodSugarValueFilter.isValidRaw(56))
        assertFalse(BloodSugarValueFilter.isValidRaw(0))
        // 40 mmol/L lies outside the accepted mmol/L range.
        assertFalse(BloodSugarValueFilter.isValidMmolL(40f))
    }

    @Test
    fun pressureFromSdkPartsReadsTenthsAndRejectsZero() {
        // The two parts 5 and 3 combine to 53.
        assertEquals(53f, PressureValueFilter.fromSdkParts(5, 3)!!, 0.001f)
        // Zero in both parts means no reading, so null comes back instead of 0.
        assertNull(PressureValueFilter.fromSdkParts(0, 0))
    }
}
