/*
 * Base for the ring's SDK commands that fixes the RingCommand defaults: connection required, no
 * retry, a timeout treated as uncertain, and a timeout looked up per operation type. It also gives
 * subclasses tagged logging, SDK-call text for logs and a deduplication key builder. Each instance
 * gets a fresh random id at construction.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.core.logging.AppLogger
import com.oblafen.ring.data.ble.command.CommandConflictPolicy
import com.oblafen.ring.data.ble.command.RetryPolicy
import com.oblafen.ring.data.ble.command.RingCommand
import java.util.UUID

/**
 * Yucheng 命令通用基类
 *
 * 所有设备命令继承此基类：
 * - 获得日志 TAG 约定
 * - 默认策略：requiresConnected=true, retryPolicy=NO_RETRY
 * - 子类通过 [dedupKey] 辅助方法构建去重键
 */
abstract class YcBaseCommand<T>(
    private val dispatcherProvider: DispatcherProvider,
    private val tag: String
) : RingCommand<T> {

    override val requiresConnected: Boolean = true
    override val retryPolicy: RetryPolicy = RetryPolicy.NO_RETRY
    /**
     * A getter rather than an initializer, so the subclass's operationType is read on each access
     * instead of during base construction, before subclass fields are set.
     */
    override val timeoutMillis: Long
        get() = CommandConflictPolicy.getDefaultTimeout(operationType)
    override val id: String = UUID.randomUUID().toString()
    override val uncertainOnTimeout: Boolean = true
    override fun logTag(): String = "YcCommand[$name]"

    /** 结构化日志 I */
    internal fun logI(message: String) {
        // Logs at debug level despite the name.
        AppLogger.d(tag, "[$name] $message")
    }

    /** 结构化日志 W */
    protected fun logW(message: String) {
        AppLogger.w(tag, "[$name] $message")
    }

    /** 结构化日志 E */
    protected fun logE(message: String, throwable: Throwable? = null) {
        AppLogger.e(tag, "[$name] $message", throwable)
    }

    /**
     * 生成 SDK 调用记录（格式：YCBTClient.xxx(key=value)）
     */
    protected fun formatSdkCall(method: String, vararg args: String): String {
        return "YCBTClient.$method(${args.joinToString(", ")})"
    }

    /**
     * 去重键构建工具：前缀 + 各参数，以 ":" 连接
     */
    companion object {
        /**
         * dedupKey("blood_calibration", "A1") gives "blood_calibration:A1"; a null param is
         * appended as "null", and with no params only the prefix is returned.
         */
        fun dedupKey(prefix: String, vararg params: Any?): String {
            val sb = StringBuilder(prefix)
            params.forEach { param -> sb.append(":$param") }
            return sb.toString()
        }
    }
}
