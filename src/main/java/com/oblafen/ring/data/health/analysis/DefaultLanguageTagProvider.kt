/*
 * Supplies a fixed language tag as a no-argument function, regardless of the device locale.
 */
package com.oblafen.ring.data.health.analysis

internal object DefaultLanguageTagProvider : () -> String {
    override fun invoke(): String = "zh-CN"
}
