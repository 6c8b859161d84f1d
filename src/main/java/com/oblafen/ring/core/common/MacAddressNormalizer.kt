package com.oblafen.ring.core.common

/**
 * MAC 地址统一为大写、冒号分隔的形式，便于比较。
 */
object MacAddressNormalizer {
    fun normalize(value: String?): String {
        val trimmed = value?.trim().orEmpty()
        val hex = trimmed.filter { it.isLetterOrDigit() }
        // 12 hex digits in any separator style become AA:BB:CC:DD:EE:FF; anything else is only
        // trimmed and upper-cased.
        if (hex.length != 12 || !hex.all { it in '0'..'9' || it.uppercaseChar() in 'A'..'F' }) {
            return trimmed.uppercase()
        }
        return hex.uppercase().chunked(2).joinToString(":")
    }
}
