package com.oblafen.ring.data.ble.yucheng

/**
 * A non-numeric string, null or any other type gives null. Numbers are narrowed with toFloat.
 */
private fun Any?.asFloatOrNull(): Float? = when (this) {
    is Number -> toFloat()
    is String -> toFloatOrNull()
    else -> null
}
