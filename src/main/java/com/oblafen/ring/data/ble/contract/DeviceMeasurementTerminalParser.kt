/*
 * Turns a loosely typed SDK result map into a DeviceMeasurementTerminal, or returns null if the
 * map is not a 1038 result or has no usable type or result. Named keys win over the `datas` byte
 * array fallback. Keys are matched exactly first, then case-insensitively. Numbers may arrive as a
 * Number or a numeric String.
 */
package com.oblafen.ring.data.ble.contract

/**
 * Parses SDK `dataType=1038` maps.
 */
object DeviceMeasurementTerminalParser {
    private const val DEVICE_MEASUREMENT_RESULT = 1038
    private const val RESULT_SUCCESS = 1
    private const val RESULT_FAILED = 2

    fun parse(map: Map<*, *>): DeviceMeasurementTerminal? {
        val dataType = intValue(map, "dataType") ?: return null
        if (dataType != DEVICE_MEASUREMENT_RESULT) return null
        val datas = value(map, "datas") as? ByteArray
        // Example: with no "measureType" key and datas = [0x85, 0x01], the type is 133 (read
        // unsigned, not -123) and the result is 1.
        val sdkMeasurementType = intValue(map, "measureType") ?: datas.unsignedAt(0) ?: return null
        val resultCode = intValue(map, "result") ?: datas.unsignedAt(1) ?: return null
        // Only 1 and 2 have their own outcomes; any other code, such as 0 or 3, becomes CANCELLED.
        val outcome = when (resultCode) {
            RESULT_SUCCESS -> DeviceMeasurementOutcome.SUCCESS
            RESULT_FAILED -> DeviceMeasurementOutcome.FAILED
            else -> DeviceMeasurementOutcome.CANCELLED
        }
        return DeviceMeasurementTerminal(
            sdkMeasurementType = sdkMeasurementType,
            resultCode = resultCode,
            outcome = outcome,
        )
    }

    // Exact key first, then a case-insensitive match on the key's string form.
    private fun value(map: Map<*, *>, key: String): Any? =
        map[key]
            ?: map.entries.firstOrNull { entry -> entry.key?.toString()?.equals(key, ignoreCase = true) == true }?.value

    /**
     * Number.toInt truncates, so 1.9 reads as 1; a non-numeric String gives null, which lets the
     * caller fall back to `datas`.
     */
    private fun intValue(map: Map<*, *>, key: String): Int? =
        when (val value = value(map, key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }

    private fun ByteArray?.unsignedAt(index: Int): Int? =
        this?.getOrNull(index)?.toInt()?.and(0xFF)
}
