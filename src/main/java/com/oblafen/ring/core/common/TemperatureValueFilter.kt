/*
 * Checks Celsius temperatures against a fixed range in Float or Double and builds a log message
 * for values outside it.
 */
package com.oblafen.ring.core.common

/**
 * 统一的体温有效性筛选规则。
 *
 * 筛选基于摄氏度进行，[MIN_VALID_CELSIUS] / [MAX_VALID_CELSIUS] 之外的数值视为异常样本。
 */
object TemperatureValueFilter {

    /** 体温下限（摄氏度），低于此值视为异常样本 */
    const val MIN_VALID_CELSIUS = 30.0f

    /** 体温上限（摄氏度），高于此值视为异常样本 */
    const val MAX_VALID_CELSIUS = 45.0f

    /**
     * 判断一个摄氏度值是否落在有效体温范围内。
     *
     * - 在 [MIN_VALID_CELSIUS]..[MAX_VALID_CELSIUS] 闭区间内视为有效，NaN 与无穷值均不在区间内。
     */
    fun isValidCelsius(value: Float): Boolean {
        return value in MIN_VALID_CELSIUS..MAX_VALID_CELSIUS
    }

    /** Double 版本。 */
    fun isValidCelsius(value: Double): Boolean {
        // Both Float bounds convert to Double exactly, so this overload accepts the same range as
        // the Float version.
        return value in MIN_VALID_CELSIUS.toDouble()..MAX_VALID_CELSIUS.toDouble()
    }

    /**
     * 构造异常值的日志说明。
     */
    fun invalidReason(value: Float): String {
        // For 29.5f this yields "temperature=29.5 outside 30.0-45.0C".
        return "temperature=$value outside $MIN_VALID_CELSIUS-${MAX_VALID_CELSIUS}C"
    }
}
