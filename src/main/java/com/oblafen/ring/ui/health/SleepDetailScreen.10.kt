package com.oblafen.ring.ui.health

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblafen.ring.data.local.entity.BloodOxygenEntity
import com.oblafen.ring.data.local.entity.HeartRateEntity
import com.oblafen.ring.data.local.entity.HrvEntity
import com.oblafen.ring.data.local.entity.SleepSessionEntity
import com.oblafen.ring.data.local.entity.SleepStageEntity
import com.oblafen.ring.domain.date.DateKey
import com.oblafen.ring.domain.model.health.SleepScoreResult
import com.oblafen.ring.domain.repository.SleepDayDetail
import com.oblafen.ring.domain.user.UserAccount
import kotlin.math.abs
import kotlin.math.roundToInt

private fun readSleepMetricPoint(state: MutableState<SleepMetricPoint?>): SleepMetricPoint? {
    return state.value
}

private fun buildSleepMetricAxis(minValue: Int, maxValue: Int): SleepMetricAxis {
    // When min equals max the range is widened by one on each side, so the axis never has a zero
    // span.
    val safeMin = if (minValue == maxValue) minValue - 1 else minValue
    val safeMax = if (minValue == maxValue) maxValue + 1 else maxValue
    return SleepMetricAxis(
        min = safeMin,
        max = safeMax,
        values = (0..4).map { index ->
            (safeMax - (safeMax - safeMin) * index / 4f).roundToInt()
        }.distinct()
    )
}

private fun <T> filterRecordsInSleep(
    records: List<T>,
    sessions: List<SleepSessionEntity>,
    selector: (T) -> Long
): List<T> {
    // Returns an empty list if either input is empty. Both session ends count as inside.
    if (records.isEmpty() || sessions.isEmpty()) return emptyList()
    val sortedSessions = sessions.sortedBy { it.startTime }
    return records.filter { record ->
        val time = selector(record)
        sortedSessions.any { session -> time in session.startTime..session.endTime }
    }.sortedBy(selector)
}

private fun <T> nearestByTime(
    list: List<T>,
    targetTime: Long,
    timestampOf: (T) -> Long,
    maxDistanceMs: Long = 30 * 60_000L
): T? {
    // On a tie the earlier list element wins. Returns null if the list is empty or the closest one
    // is more than 30 minutes away.
    val nearest = list.minByOrNull { abs(timestampOf(it) - targetTime) } ?: return null
    return nearest.takeIf { abs(timestampOf(it) - targetTime) <= maxDistanceMs }
}

private fun formatMinutes(minutes: Int, hmFormat: String, mFormat: String): String {
    // 125 gives 2 h 5 min. Values under 60, including 0, use the minutes-only format.
    val hours = minutes / 60
    val mins = minutes % 60
    return if (hours > 0) {
        val text = String.format(hmFormat, hours, mins)
        // 整点时去掉多余的 ".0"
        if (mins == 0) text.replace(".0h", "h") else text
    } else {
        String.format(mFormat, mins)
    }
}

// 读取当前账号。
private fun readUserAccount(state: State<UserAccount>): UserAccount {
    return state.value
}


private fun setSleepDetailTab(state: MutableState<SleepDetailTab>, tab: SleepDetailTab) {
    state.value = tab
}

// 读取当前日期。
private fun readDateKey(state: State<DateKey>): DateKey {
    return state.value
}

private fun readString(state: State<String>): String {
    return state.value
}

private fun readSleepDayDetail(state: State<SleepDayDetail?>): SleepDayDetail? {
    return state.value
}

private fun readSleepSessions(state: State<List<SleepSessionEntity>>): List<SleepSessionEntity> {
    return state.value
}

private fun readSleepStages(state: State<List<SleepStageEntity>>): List<SleepStageEntity> {
    return state.value
}

private fun readHeartRates(state: State<List<HeartRateEntity>>): List<HeartRateEntity> {
    return state.value
}

private fun readBloodOxygens(state: State<List<BloodOxygenEntity>>): List<BloodOxygenEntity> {
    return state.value
}

private fun readHrvs(state: State<List<HrvEntity>>): List<HrvEntity> {
    return state.value
}

private fun readSleepScore(state: State<SleepScoreResult>): SleepScoreResult {
    return state.value
}

private fun setTooltipInfo(state: MutableState<TooltipInfo?>, info: TooltipInfo?) {
    state.value = info
}

private fun setSleepMetricPoint(state: MutableState<SleepMetricPoint?>, point: SleepMetricPoint?) {
    state.value = point
}

private fun getStageName(
    stage0Name: String,
    stage1Name: String,
    stage2Name: String,
    stage3Name: String,
    otherStageName: String,
    stageType: Int
): String {
    return when (stageType) {
        0 -> stage0Name
        1 -> stage1Name
        2 -> stage2Name
        3 -> stage3Name
        else -> otherStageName
    }
}
