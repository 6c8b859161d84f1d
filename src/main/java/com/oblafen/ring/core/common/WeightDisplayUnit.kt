/*
 * Weight units the formatter can show: kilograms, pounds or stone.
 */
package com.oblafen.ring.core.common

enum class WeightDisplayUnit {
    KILOGRAM,
    POUND,
    STONE,
}
