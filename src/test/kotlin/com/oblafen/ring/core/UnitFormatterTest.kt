/*
 * Pins UnitFormatter output for a metric setup and for an imperial one, both in the US locale.
 * Each format call converts the stored metric quantity into the configured unit and returns the
 * number text with a unit label. Pace depends on the distance unit. The last two tests fix
 * rounding, grouping, the decimal separator and the allowed fraction digits.
 */
package com.oblafen.ring.core

import com.oblafen.ring.core.common.BloodSugarDisplayUnit
import com.oblafen.ring.core.common.DistanceDisplayUnit
import com.oblafen.ring.core.common.FormattedUnitValue
import com.oblafen.ring.core.common.HeightDisplayUnit
import com.oblafen.ring.core.common.TemperatureDisplayUnit
import com.oblafen.ring.core.common.UnitFormatConfig
import com.oblafen.ring.core.common.UnitFormatter
import com.oblafen.ring.core.common.UricAcidDisplayUnit
import com.oblafen.ring.core.common.WeightDisplayUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UnitFormatterTest {
    /**
     * The default UnitFormatConfig is the metric case: km, kg, cm, Celsius, mmol/L and μmol/L.
     */
    private val metric = UnitFormatter(UnitFormatConfig(), Locale.US)
    private val imperial = UnitFormatter(
        UnitFormatConfig(
            distanceUnit = DistanceDisplayUnit.MILE,
            weightUnit = WeightDisplayUnit.POUND,
            heightUnit = HeightDisplayUnit.INCH,
            temperatureUnit = TemperatureDisplayUnit.FAHRENHEIT,
            bloodSugarUnit = BloodSugarDisplayUnit.MG_DL,
            uricAcidUnit = UricAcidDisplayUnit.MG_DL,
        ),
        Locale.US,
    )

    @Test
    fun formatsEachQuantityInTheChosenUnit() {
        // 5000 m is 5 km, shown with two digits.
        assertEquals(FormattedUnitValue("5.00", "km"), metric.formatDistanceMeters(5000.0))
        // 5000 m divided by 1609.344 m per mile is 3.107, which rounds to 3.11.
        assertEquals(FormattedUnitValue("3.11", "mi"), imperial.formatDistanceMeters(5000.0))
        // 70 kg at 2.20462 lb per kg is 154.32 lb, which rounds to 154.3.
        assertEquals(FormattedUnitValue("154.3", "lb"), imperial.formatWeightKilograms(70.0))
        // 70 kg is about 11.02 stone, which rounds to 11.0.
        assertEquals(FormattedUnitValue("11.0", "st"),
            UnitFormatter(UnitFormatConfig(weightUnit = WeightDisplayUnit.STONE), Locale.US).formatWeightKilograms(70.0))
        // 180 cm divided by 2.54 is 70.87 in, which rounds to 70.9.
        assertEquals(FormattedUnitValue("70.9", "in"), imperial.formatHeightCentimeters(180.0))
        // 37 °C × 9/5 + 32 = 98.6 °F.
        assertEquals(FormattedUnitValue("98.6", "°F"), imperial.formatTemperatureCelsius(37.0))
        assertEquals(FormattedUnitValue("5.5", "mmol/L"), metric.formatBloodSugarMmolL(5.5))
        // 5.5 mmol/L at 18 mg/dL per mmol/L is 99, shown with no decimals.
        assertEquals(FormattedUnitValue("99", "mg/dL"), imperial.formatBloodSugarMmolL(5.5))
        assertEquals(FormattedUnitValue("360", "\u03bcmol/L"), metric.formatUricAcidUmolL(360.0))
        // 360 μmol/L is about 6.05 mg/dL, which rounds half up to 6.1.
        assertEquals(FormattedUnitValue("6.1", "mg/dL"), imperial.formatUricAcidUmolL(360.0))
    }

    @Test
    fun paceFollowsTheDistanceUnitAndSkipsTinyDistances() {
        // 1800 s over 5 km is 360 s per km, shown as 6'00".
        assertEquals(FormattedUnitValue("6'00\"", "/km"), metric.formatSportPace(1800, 5000.0))
        // 5000 m is 3.107 mi, so 1800 s gives 579 s per mile, shown as 9'39".
        assertEquals(FormattedUnitValue("9'39\"", "/mi"), imperial.formatSportPace(1800, 5000.0))
        // A distance of 9 m gives no pace, and neither does a duration of zero.
        assertNull(metric.formatSportPace(1800, 9.0))
        assertNull(metric.formatSportPace(0, 5000.0))
    }

    @Test
    fun roundsHalfUpWithoutGroupingInTheGivenLocale() {
        // Half-up rounding turns 2.25 into 2.3, where half-even would give 2.2.
        assertEquals("2.3", metric.formatWeightKilograms(2.25).valueText)
        // No grouping separator appears, even for five integer digits.
        assertEquals("12345.0", metric.formatWeightKilograms(12345.0).valueText)
        // The locale sets only the decimal separator; rounding is the same.
        assertEquals("2,3", UnitFormatter(UnitFormatConfig(), Locale.GERMANY).formatWeightKilograms(2.25).valueText)
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsFractionDigitsOutsideZeroToSix() {
        // Fraction digits must lie in 0..6, so 7 throws.
        metric.formatDistanceMeters(1.0, fractionDigits = 7)
    }
}
