package com.oblafen.ring.core.common

/**
 * 换算后的数值文本与单位文本。
 */
data class FormattedUnitValue(
    val valueText: String,
    val unitText: String,
)
