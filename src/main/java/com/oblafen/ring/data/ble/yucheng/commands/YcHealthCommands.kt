/*
 * Builds the readable dataType label used in the sdkCall strings of health history and delete
 * commands: the code in hex, a known name or UNKNOWN, and the caller's data name.
 */
package com.oblafen.ring.data.ble.yucheng.commands

internal fun formatHealthDataType(dataType: Int, dataName: String): String {
    val typeName = when (dataType) {
        1282 -> "Health_HistorySport"
        1284 -> "Health_HistorySleep"
        1286 -> "Health_HistoryHeart"
        1288 -> "Health_HistoryBlood"
        1289 -> "Health_HistoryAll"
        1306 -> "Health_HistoryBloodOxygen"
        1325 -> "Health_HistorySportMode"
        1331 -> "Health_History_Body_Data"
        else -> "UNKNOWN"
    }
    // For example, 1282 with "Sport" gives "0x502=Health_HistorySport(Sport)"; an unmapped code
    // still shows its hex form.
    return "0x${Integer.toHexString(dataType)}=$typeName($dataName)"
}

internal fun formatDeleteHealthDataType(dataType: Int, dataName: String): String {
    val typeName = when (dataType) {
        1344 -> "Health_DeleteSport"
        1345 -> "Health_DeleteSleep"
        1346 -> "Health_DeleteHeart"
        1347 -> "Health_DeleteBlood"
        1348 -> "Health_DeleteAll"
        1349 -> "Health_DeleteBloodOxygen"
        1355 -> "Health_DeleteSportMode"
        1358 -> "Health_DeleteBodyData"
        else -> "UNKNOWN"
    }
    return "0x${Integer.toHexString(dataType)}=$typeName(删除$dataName)"
}
