package com.oblafen.ring.core.common

/**
 * 全局单位格式化配置。
 */
data class UnitFormatConfig(
    val distanceUnit: DistanceDisplayUnit = DistanceDisplayUnit.KILOMETER,
    val weightUnit: WeightDisplayUnit = WeightDisplayUnit.KILOGRAM,
    val heightUnit: HeightDisplayUnit = HeightDisplayUnit.CENTIMETER,
    val temperatureUnit: TemperatureDisplayUnit = TemperatureDisplayUnit.CELSIUS,
    val bloodSugarUnit: BloodSugarDisplayUnit = BloodSugarDisplayUnit.MMOL_L,
    val uricAcidUnit: UricAcidDisplayUnit = UricAcidDisplayUnit.UMOL_L,
)
