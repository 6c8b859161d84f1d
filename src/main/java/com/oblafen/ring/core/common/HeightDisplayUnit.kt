/*
 * Lists the two units a height can be shown in.
 */
package com.oblafen.ring.core.common

/**
 * 身高显示单位。
 */
enum class HeightDisplayUnit {
    CENTIMETER,
    INCH,
}
