package com.oblafen.ring.data.ble.command

/**
 * 命令执行监听器接口
 *
 * 用于订阅命令执行生命周期事件，实现日志记录、监控统计等功能。
 * Listener 是只读的，只接收事件通知，不干预执行流程。
 *
 * 典型使用场景：
 * - 日志记录
 * - 性能监控（统计执行耗时）
 * - 错误上报（捕获失败信息）
 */
interface CommandExecutionListener {

    /**
     * 命令开始执行时回调
     *
     * @param info 命令执行信息（包含 startedAt 等字段）
     */
    fun onCommandStarted(info: CommandExecutionInfo)

    /**
     * 命令执行成功完成时回调
     *
     * @param info 命令执行信息（包含 completedAt、result 等字段）
     */
    fun onCommandCompleted(info: CommandExecutionInfo)

    /**
     * 命令执行失败时回调
     *
     * @param info 命令执行信息（包含失败的 result）
     * @param error 失败原因
     */
    fun onCommandFailed(info: CommandExecutionInfo, error: Throwable)

    /**
     * 命令执行超时时回调
     *
     * @param info 命令执行信息（包含 isTimeout = true）
     */
    fun onCommandTimeout(info: CommandExecutionInfo)

    /**
     * 队列状态变化时回调
     *
     * @param queueSize 当前队列大小
     * @param activeOperation 当前正在执行的操作类型（如有）
     */
    fun onQueueStateChanged(queueSize: Int, activeOperation: RingOperationType?)
}
