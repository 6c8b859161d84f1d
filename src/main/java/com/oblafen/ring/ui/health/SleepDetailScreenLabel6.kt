/*
 * Formats an Int label as its plain decimal string.
 */
package com.oblafen.ring.ui.health

internal object SleepDetailScreenLabel6 : (Int) -> String {
    override fun invoke(value: Int): String = value.toString()
}
