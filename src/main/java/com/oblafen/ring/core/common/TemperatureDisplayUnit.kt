package com.oblafen.ring.core.common

/**
 * 体温显示单位。
 */
enum class TemperatureDisplayUnit {
    /** 摄氏度 */
    CELSIUS,

    /** 华氏度 */
    FAHRENHEIT,
}
