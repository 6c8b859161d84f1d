/*
 * Converts values kept in fixed internal units (meters, kilograms, centimeters, Celsius, mmol/L,
 * µmol/L) into the unit chosen in UnitFormatConfig. Each result comes back as a FormattedUnitValue
 * holding the number text and the unit label. Each public method picks a factor or formula from
 * the config and scales the value. Most then hand the value to format, which checks the digit
 * count and renders it with the given locale. Pace is the exception: it builds its own
 * minutes-and-seconds text.
 */
package com.oblafen.ring.core.common

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * 把内部统一数值转换成用户选择的显示单位。
 *
 * 系统语言和地区可能影响小数点或千分位，这里显式指定 Locale、关闭分组并固定小数位，
 * 保证距离、体重、身高等数值格式稳定。
 */
class UnitFormatter(
    private val config: UnitFormatConfig,
    private val locale: Locale,
) {
    /**
     * 当前距离单位的显示文本。
     */
    val distanceUnitText: String
        get() = when (config.distanceUnit) {
            // The label is shared: distance values use it directly, and pace adds a leading slash,
            // for example "/km".
            DistanceDisplayUnit.KILOMETER -> "km"
            DistanceDisplayUnit.MILE -> "mi"
        }

    // 当前温度单位的显示文本，随摄氏/华氏设置切换。
    val temperatureUnitText: String
        get() = when (config.temperatureUnit) {
            TemperatureDisplayUnit.CELSIUS -> "°C"
            TemperatureDisplayUnit.FAHRENHEIT -> "°F"
        }

    /**
     * @param meters 以米为单位的距离。
     * @param fractionDigits 距离展示保留位数；默认两位。
     */
    fun formatDistanceMeters(meters: Double, fractionDigits: Int = 2): FormattedUnitValue {
        // 距离在内部统一用“米”，展示层再按公里或英里换算。
        val divisor = when (config.distanceUnit) {
            DistanceDisplayUnit.KILOMETER -> METERS_PER_KILOMETER
            DistanceDisplayUnit.MILE -> METERS_PER_MILE
        }
        // Example: 5000 m with MILE gives 5000 / 1609.344 ≈ 3.107, shown as "3.11" mi with the
        // default two digits.
        return format(value = meters / divisor, unit = distanceUnitText, fractionDigits = fractionDigits)
    }

    /**
     * 运动配速属于“每单位距离耗时”，需要按当前距离单位重新换算。
     *
     * 公里/英里切换时，即使底层时长和距离没有变化，配速分母也会变化。
     */
    fun formatSportPace(durationSeconds: Int, distanceMeters: Double): FormattedUnitValue? {
        // Distances below 10 m return null, while exactly 10 m is still accepted.
        if (durationSeconds <= 0 || distanceMeters < MINIMUM_PACE_DISTANCE_METERS) {
            // 时长无效或距离太短时不计算配速。
            return null
        }

        val divisor = when (config.distanceUnit) {
            DistanceDisplayUnit.KILOMETER -> METERS_PER_KILOMETER
            DistanceDisplayUnit.MILE -> METERS_PER_MILE
        }
        // This is seconds per display unit, cut down by toInt and kept at 1 or more. Example: 1500
        // s over 5000 m is 300 s per km, shown as 5'00"; in miles it is 1500 / 3.107 ≈ 482 s,
        // shown as 8'02".
        val paceSeconds = (durationSeconds / (distanceMeters / divisor)).toInt().coerceAtLeast(1)
        val minutes = paceSeconds / 60
        val seconds = paceSeconds % 60
        // Locale.ROOT keeps this text independent of the formatter's locale, and because the
        // string skips format, no fractionDigits check or rounding mode applies here.
        val value = String.format(Locale.ROOT, "%d'%02d\"", minutes, seconds)
        return FormattedUnitValue(valueText = value, unitText = "/$distanceUnitText")
    }

    /**
     * @param kilograms 以千克为单位的体重。
     */
    fun formatWeightKilograms(kilograms: Double, fractionDigits: Int = 1): FormattedUnitValue {
        val (value, unit) = when (config.weightUnit) {
            WeightDisplayUnit.KILOGRAM -> kilograms to "kg"
            WeightDisplayUnit.POUND -> (kilograms * POUNDS_PER_KILOGRAM) to "lb"
            // Example: 70 kg becomes about 154.3 lb or 11.0 st at one digit.
            WeightDisplayUnit.STONE -> (kilograms / KILOGRAMS_PER_STONE) to "st"
        }
        return format(value = value, unit = unit, fractionDigits = fractionDigits)
    }

    /**
     * @param centimeters 以厘米为单位的身高。
     */
    fun formatHeightCentimeters(centimeters: Double, fractionDigits: Int = 1): FormattedUnitValue {
        val (value, unit) = when (config.heightUnit) {
            HeightDisplayUnit.CENTIMETER -> centimeters to "cm"
            // Example: 180 cm / 2.54 ≈ 70.87, shown as "70.9" in.
            HeightDisplayUnit.INCH -> (centimeters / CENTIMETERS_PER_INCH) to "in"
        }
        return format(value = value, unit = unit, fractionDigits = fractionDigits)
    }

    // 输入为摄氏度，按用户选择的单位展示，华氏时先换算。
    fun formatTemperatureCelsius(celsius: Double, fractionDigits: Int = 1): FormattedUnitValue {
        val value = when (config.temperatureUnit) {
            TemperatureDisplayUnit.CELSIUS -> celsius
            // Example: 36.5 °C becomes 36.5 × 9 / 5 + 32 = 97.7 °F.
            TemperatureDisplayUnit.FAHRENHEIT -> celsius * 9.0 / 5.0 + 32.0
        }
        return format(value = value, unit = temperatureUnitText, fractionDigits = fractionDigits)
    }

    /**
     * 输入血糖值为 mmol/L，按用户选择的展示单位换算。
     */
    fun formatBloodSugarMmolL(
        mmolL: Double,
        fractionDigits: Int = if (config.bloodSugarUnit == BloodSugarDisplayUnit.MMOL_L) 1 else 0,
    ): FormattedUnitValue {
        // The default digits follow the unit, so 5.5 mmol/L in mg/dL is 5.5 × 18.0182 ≈ 99.10,
        // shown as "99" with no decimals.
        val (value, unit) = when (config.bloodSugarUnit) {
            BloodSugarDisplayUnit.MMOL_L -> mmolL to "mmol/L"
            BloodSugarDisplayUnit.MG_DL -> (mmolL * BLOOD_SUGAR_MG_DL_PER_MMOL_L) to "mg/dL"
        }
        return format(value = value, unit = unit, fractionDigits = fractionDigits)
    }

    /**
     * 输入尿酸值为 µmol/L，按用户选择的展示单位处理 mg/dL 与 µmol/L 的换算。
     */
    fun formatUricAcidUmolL(
        umolL: Double,
        fractionDigits: Int = if (config.uricAcidUnit == UricAcidDisplayUnit.UMOL_L) 0 else 1,
    ): FormattedUnitValue {
        val (value, unit) = when (config.uricAcidUnit) {
            UricAcidDisplayUnit.UMOL_L -> umolL to "\u03bcmol/L"
            // This divides because the constant is µmol/L per mg/dL: 420 µmol/L gives ≈ 7.06,
            // shown as "7.1" mg/dL with the default one digit.
            UricAcidDisplayUnit.MG_DL -> (umolL / URIC_ACID_UMOL_L_PER_MG_DL) to "mg/dL"
        }
        return format(value = value, unit = unit, fractionDigits = fractionDigits)
    }

    private fun format(value: Double, unit: String, fractionDigits: Int): FormattedUnitValue {
        // A value outside 0..6 throws IllegalArgumentException before any text is built, and the
        // public methods pass caller values straight through.
        require(fractionDigits in 0..6) { "fractionDigits must be between 0 and 6" }
        return FormattedUnitValue(
            valueText = formatNumber(value, fractionDigits),
            unitText = unit,
        )
    }

    private fun formatNumber(value: Double, fractionDigits: Int): String {
        // A new NumberFormat is built on every call, and the locale still decides the decimal
        // separator.
        return NumberFormat.getNumberInstance(locale).apply {
            isGroupingUsed = false
            minimumFractionDigits = fractionDigits
            maximumFractionDigits = fractionDigits
            // HALF_UP rounds ties away from zero, so 0.25 with one digit gives "0.3".
            roundingMode = RoundingMode.HALF_UP
        }.format(value)
    }

    private companion object {
        const val METERS_PER_KILOMETER = 1000.0
        const val METERS_PER_MILE = 1609.344
        const val MINIMUM_PACE_DISTANCE_METERS = 10.0
        const val POUNDS_PER_KILOGRAM = 2.2046226218
        const val KILOGRAMS_PER_STONE = 6.35029318
        const val CENTIMETERS_PER_INCH = 2.54
        const val BLOOD_SUGAR_MG_DL_PER_MMOL_L = 18.0182
        const val URIC_ACID_UMOL_L_PER_MG_DL = 59.48
    }
}
