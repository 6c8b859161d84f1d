/*
 * Room table sport_session holds one row per sport session, keyed by the string localId. Beside
 * totals such as steps, distance, calories and heart rate, each row stores start and stop command
 * bookkeeping: pause desired and confirmed flags, retry counts, attempt and success timestamps,
 * stop rounds, and one in-flight command with its attempt id and outcome. Five indices cover
 * lookups by user and device over start time, by sport type, by status, and by upload status
 * together with status and start time.
 */
package com.oblafen.ring.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 运动会话实体
 *
 * 表示一次完整的运动记录，状态从开始到停止。
 */
@Entity(
    tableName = "sport_session",
    indices = [
        Index(value = ["userId", "deviceId", "startTime"]),
        Index(value = ["deviceId", "startTime"]),
        Index(value = ["sportType", "startTime"]),
        Index(value = ["status"]),
        Index(value = ["userId", "deviceId", "uploadStatus", "status", "startTime"], name = "index_sport_session_cloud_pending")
    ]
)
/**
 * Every column added after updatedAt has a default, so a row can be built from the session summary
 * alone: uploadStatus 0, controlState stopped, counters 0 and timestamps null. The nullable
 * endTime and heart-rate columns stay null until a value is set.
 */
data class SportSessionEntity(
    @PrimaryKey
    val localId: String,
    val userId: Long,
    val deviceId: String,
    val sportType: String,
    val sdkSportType: Int,           // SDK 运动类型码
    val startTime: Long,             // 开始时间戳
    val endTime: Long?,              // 结束时间戳
    val durationSeconds: Int,        // 持续时间（秒）
    val steps: Int,
    val distanceMeters: Int,
    val caloriesKcal: Int,
    val avgHeartRate: Int?,
    val minHeartRate: Int?,
    val maxHeartRate: Int?,
    val dataSource: String,
    val status: String,
    val startCommandResult: String?, // start 命令结果
    val stopCommandResult: String?,  // stop 命令结果
    val startErrorMessage: String?,  // start 错误消息
    val stopErrorMessage: String?,   // stop 错误消息
    val dailySummaryMergedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val uploadStatus: Int = 0,        // 上传状态
    val controlState: String = CONTROL_STATE_STOPPED,
    val stateVersion: Int = 0,
    val pauseDesired: Boolean = false,
    val pauseConfirmed: Boolean = false,
    val startRequestedAt: Long? = null,
    val lastStartAttemptAt: Long? = null,
    val startRetryCount: Int = 0,
    val startLastError: String? = null,
    val startSucceededAt: Long? = null,
    val stopRequestedAt: Long? = null,
    val lastStopAttemptAt: Long? = null,
    val nextStopRetryAt: Long? = null,
    val stopRetryCount: Int = 0,
    val stopLastError: String? = null,
    val stopSucceededAt: Long? = null,
    val lastMonitoringModeAt: Long? = null,
    val monitoringQuietConfirmedAt: Long? = null,
    val sportRealtimeReleasedAt: Long? = null,
    val stoppedAt: Long? = null,
    val commandGeneration: Int = 0,
    val inFlightCommandType: String? = null,
    val inFlightAttemptId: String? = null,
    val inFlightCommandClaimedAt: Long? = null,
    val inFlightCommandSentAt: Long? = null,
    val inFlightCommandOutcome: String? = null,
    val inFlightCommandCompletedAt: Long? = null,
    val startOutcomeUnknownAt: Long? = null,
    val stopRound: Int = 0,
    val stopAttemptInRound: Int = 0,
    val stopRoundExhaustedAt: Long? = null
) {
    // These string constants are the text values the row's state columns are compared against, so
    // the stored text must match them exactly.
    companion object {
        const val CONTROL_STATE_INIT = "init"
        const val CONTROL_STATE_STOPPED = "stopped"
        const val CONTROL_STATE_RUNNING = "running"
        const val CONTROL_STATE_STOPPING = "stopping"
        const val STOP_COMPLETION_DISCARD = "discard_after_stop"
        const val COMMAND_START = "start"
        const val COMMAND_PAUSE = "pause"
        const val COMMAND_RESUME = "resume"
        const val COMMAND_STOP = "stop"
        /**
         * The three outcomes keep a command result that is not yet known apart from an explicit
         * failure.
         */
        const val COMMAND_OUTCOME_UNKNOWN = "unknown"
        const val COMMAND_OUTCOME_SUCCESS = "success"
        const val COMMAND_OUTCOME_EXPLICIT_FAILURE = "explicit_failure"
    }
}
