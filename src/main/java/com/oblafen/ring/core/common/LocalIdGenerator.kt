/*
 * Builds repeatable string IDs for health records, daily summaries, step records, sleep sessions
 * and sleep stages by joining their key parts with underscores. Every builder that takes a device
 * id runs it through MAC normalisation first, so different spellings of one address give one key.
 * A stage ID begins with its session ID, so changing how sessions are keyed changes every stage ID
 * as well.
 */
package com.oblafen.ring.core.common

/**
 * 本地记录 ID：由记录的自然键拼成，同一条数据重复同步时得到同一个 ID，写入即去重。
 */
object LocalIdGenerator {
    /**
     * Example: type hr, user 7, device aa-bb-cc-dd-ee-ff, time 1000, mode 0 and source ble give
     * hr_7_AA:BB:CC:DD:EE:FF_1000_0_ble.
     */
    fun buildHealthRecordId(
        userId: Long,
        deviceId: String,
        type: String,
        timestamp: Long,
        measureMode: Int,
        source: String,
    ): String = listOf(type, userId, device(deviceId), timestamp, measureMode, source).joinToString("_")

    fun buildDailySummaryId(userId: Long, deviceId: String, dateKey: String, type: String): String =
        listOf("daily", type, userId, device(deviceId), dateKey).joinToString("_")

    fun buildStepRecordId(
        userId: Long,
        deviceId: String,
        dataType: String,
        startTime: Long,
        endTime: Long,
        source: String,
    ): String = listOf(dataType, userId, device(deviceId), startTime, endTime, source).joinToString("_")

    fun buildSleepSessionId(userId: Long, deviceId: String, startTime: Long, endTime: Long, source: String): String =
        listOf("sleep", userId, device(deviceId), startTime, endTime, source).joinToString("_")

    fun buildSleepStageId(sessionId: String, stageType: Int, startTime: Long, endTime: Long): String =
        listOf(sessionId, "stage", stageType, startTime, endTime).joinToString("_")

    // 同一设备的 MAC 大小写或分隔符不同也视为同一设备。
    private fun device(deviceId: String): String = MacAddressNormalizer.normalize(deviceId)
}
