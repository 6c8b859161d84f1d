package com.oblafen.ring.data.ble.command

/**
 * 统一戒指命令模型。
 *
 * 每个具体命令（如查询电量、触发 PPG）实现此接口。
 * 命令只描述"要做什么"，不要直接处理 BLE 连接，连接由更底层的组件管理。
 *
 * @param T 命令成功时返回的数据类型
 */
interface RingCommand<T> {
    /** 命令唯一标识，用于调试和日志关联 */
    val id: String

    /** 命令名称，如 "queryBattery"、"readHeartRate"、"triggerPpg" */
    val name: String

    /** 命令对应的 SDK 底层调用点，用于映射源码和调试 SDK 行为。 */
    val sdkCall: String?
        get() = null

    /**
     * 命令可能涉及的底层 SDK 调用点。
     *
     * 保留 sdkCall 兼容单调用命令；组合命令可覆写此字段列出多个调用点。
     */
    val sdkCalls: List<String>
        get() = sdkCall?.let(::listOf).orEmpty()

    /** 该命令对应的操作类型 */
    val operationType: RingOperationType

    /** 命令默认超时时间（毫秒） */
    val timeoutMillis: Long

    /** 超时后结果是否应视为不确定。写操作通常为 true，读操作通常为 false。 */
    val uncertainOnTimeout: Boolean

    /**
     * 队列优先级，默认 NORMAL。
     */
    val priority: RingCommandPriority
        get() = RingCommandPriority.NORMAL

    /**
     * 去重键，默认为 null（不去重）。
     */
    val deduplicationKey: String?
        get() = null

    /**
     * 命令是否要求设备保持连接状态。
     *
     * 对需要 BLE 通信的命令（如查询电量、读取数据、触发测量），应返回 true。
     * 对本地状态查询（如获取连接状态本身），可返回 false。
     */
    val requiresConnected: Boolean

    /**
     * 重试策略配置。
     *
     * 定义命令失败或超时后的重试行为。
     * 写操作通常应谨慎配置重试；读操作可以启用重试以应对临时性网络不稳定。
     *
     * @see RetryPolicy
     */
    val retryPolicy: RetryPolicy

    /**
     * 执行命令并返回结果。
     */
    suspend fun execute(): RingResult<out T>

    /**
     * 获取命令日志标签
     */
    fun logTag(): String = "RingCommand[${name}]"
}
