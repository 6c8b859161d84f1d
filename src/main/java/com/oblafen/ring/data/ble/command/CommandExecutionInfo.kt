package com.oblafen.ring.data.ble.command

/**
 * 命令执行信息数据类
 *
 * 用于日志记录和调试，提供完整的命令执行上下文。
 * 可以方便地序列化为字符串输出到日志系统。
 *
 * 设计原则：
 * - 只包含状态信息，不包含业务敏感数据
 * - 设备 ID 脱敏后记录（如 A4:C1:**:**:**:**）
 * - 支持结构化日志格式
 *
 * @property commandId 命令唯一标识
 * @property commandName 命令名称（用于日志）
 * @property deviceId 目标设备 ID
 * @property operationType 操作类型
 * @property queuedAt 加入队列的时间戳（毫秒）
 * @property startedAt 开始执行的时间戳（毫秒），未开始为 null
 * @property completedAt 完成的时间戳（毫秒），未完成为 null
 * @property duration 执行耗时（毫秒），未完成为 null
 * @property result 执行结果，未完成为 null
 * @property retryCount 重试次数，0 表示首次尝试
 * @property isTimeout 是否超时
 * @property activeOperation 当前正在执行的操作类型（如有）
 */
data class CommandExecutionInfo(
    val commandId: String,
    val commandName: String,
    val deviceId: String,
    val operationType: RingOperationType,
    val queuedAt: Long,
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val duration: Long? = null,
    val result: RingResult<*>? = null,
    val retryCount: Int = 0,
    val isTimeout: Boolean = false,
    val activeOperation: RingOperationType? = null
) {
    /**
     * 脱敏后的设备 ID
     * 只保留前两段，隐藏其余部分
     */
    private fun maskedDeviceId(): String =
        if (deviceId.length >= 6) {
            // Only the first two colon-separated parts stay visible: "A4:C1:11:22:33:44" becomes
            // "A4:C1:**:**:**:**"; an ID without colons keeps its first six characters, and one
            // under six characters is fully hidden.
            val parts = deviceId.split(":")
            if (parts.size >= 2) {
                "${parts[0]}:${parts[1]}:**:**:**:**"
            } else {
                "${deviceId.take(6)}****"
            }
        } else {
            "****"
        }

    /**
     * 转换为日志字符串
     */
    fun toLogString(): String = buildString {
        append("[RingCommand] ")
        append("id=$commandId ")
        append("name=$commandName ")
        append("device=${maskedDeviceId()} ")
        append("queuedAt=$queuedAt ")
        // Fields that are null, zero or false are left out instead of printed as "null", so a line
        // still being queued shows only id, name, device and queuedAt.
        if (startedAt != null) append("startedAt=$startedAt ")
        if (completedAt != null) append("completedAt=$completedAt ")
        if (duration != null) append("duration=${duration}ms ")
        // Only result.errorMessage() is written, never the result value.
        if (result != null) append("result=${result.errorMessage()} ")
        if (retryCount > 0) append("retry=$retryCount ")
        if (isTimeout) append("timeout=true ")
        if (activeOperation != null) append("activeOperation=$activeOperation ")
    }
}
