/*
 * Models the outcome of a ring operation as a sealed hierarchy: Success carries data, Failed
 * carries an optional code and cause plus a retryable flag, Timeout carries stateUncertain, and
 * Disconnected, Busy and Cancelled are singletons. The toRingResult extension turns a Kotlin
 * Result into this model by passing any exception through a mapper to AppError and then through
 * Failed.fromAppError. The shared helpers map, errorMessage and isRetryable switch on the subtype.
 * map and errorMessage list every subtype with no else branch, so a new subtype needs a branch in
 * each. isRetryable is true for a Timeout exactly when stateUncertain is true.
 */
package com.oblafen.ring.data.ble.command

import com.oblafen.ring.core.error.AppError

/**
 * Convert [Result] to [RingResult] with a custom error mapper.
 */
fun <T> Result<T>.toRingResult(
    mapError: (Throwable) -> AppError = { AppError.Unknown(it) }
): RingResult<T> {
    // Only the exception decides the branch, so getOrThrow below runs only on a success and does
    // not throw. A successful Result holding null still becomes Success(null) when T is nullable.
    val exception = this.exceptionOrNull()
    return if (exception == null) {
        RingResult.Success(this.getOrThrow())
    } else {
        // The default mapper wraps any throwable in AppError.Unknown. That maps to a non-retryable
        // Failed that keeps the throwable as cause and uses its message, or a fixed fallback text
        // when the message is null.
        RingResult.Failed.fromAppError(mapError(exception))
    }
}

/**
 * 统一Ring操作结果模型
 *
 * 设计要点:
 * 1. 明确区分成功、失败和超时状态
 * 2. 为写操作提供stateUncertain字段，帮助上层决策重试
 * 3. 携带错误码等上下文信息，便于监控和调试
 * 4. 与AppError配合使用，提供完整的错误信息
 *
 * @param T 操作成功时返回的数据类型
 */
sealed interface RingResult<out T> {

    /**
     * 操作成功
     *
     * @property data 操作返回的数据
     */
    data class Success<T>(val data: T) : RingResult<T> {
        /**
         * SUCCESS is a shared Success<Unit> for operations that return no data. Because Success is
         * a data class, it compares equal to any other Success(Unit).
         */
        companion object {
            /**
             * 创建无数据的成功结果
             */
            val SUCCESS = Success(Unit)
        }
    }

    /**
     * 操作失败
     *
     * @property code 错误码 (可空)
     * @property message 错误描述
     * @property cause 异常信息 (可空)
     * @property retryable 是否可重试
     */
    data class Failed(
        val code: Int? = null,
        val message: String,
        val cause: Throwable? = null,
        val retryable: Boolean = false
    ) : RingResult<Nothing> {

        /**
         * Both factories produce Failed. error differs from the constructor only in putting
         * message first, and it leaves retryable false unless the caller passes true.
         */
        companion object {
            /**
             * 从 AppError 转换
             */
            fun fromAppError(error: com.oblafen.ring.core.error.AppError): Failed {
                // This when is an expression with no else branch, so it must cover every AppError
                // subtype, and a new subtype in AppError needs a branch here. Device-not-found,
                // connect timeout, disconnect, Sdk, Network and NetworkUnavailable are marked
                // retryable; the others are not. Only Sdk and Network copy a code, so isSdkError
                // is true for these two and for a Failed built directly with a code.
                return when (error) {
                    is com.oblafen.ring.core.error.AppError.PermissionDenied ->
                        Failed(message = "权限被拒绝", retryable = false)
                    is com.oblafen.ring.core.error.AppError.BluetoothDisabled ->
                        Failed(message = "蓝牙未启用", retryable = false)
                    is com.oblafen.ring.core.error.AppError.DeviceNotFound ->
                        Failed(message = "设备未找到", retryable = true)
                    is com.oblafen.ring.core.error.AppError.ConnectTimeout ->
                        Failed(message = "连接超时", retryable = true)
                    is com.oblafen.ring.core.error.AppError.DeviceDisconnected ->
                        Failed(message = "设备已断开", retryable = true)
                    is com.oblafen.ring.core.error.AppError.Sdk ->
                        Failed(code = error.code, message = error.message ?: "SDK 错误", retryable = true)
                    is com.oblafen.ring.core.error.AppError.Network ->
                        Failed(code = error.code, message = error.message ?: "网络错误", retryable = true)
                    is com.oblafen.ring.core.error.AppError.SyncInProgress ->
                        Failed(message = "同步进行中", retryable = false)
                    is com.oblafen.ring.core.error.AppError.UnsupportedCapability ->
                        Failed(message = "设备不支持此功能", retryable = false)
                    is com.oblafen.ring.core.error.AppError.Unknown ->
                        Failed(message = error.throwable.message ?: "未知错误", cause = error.throwable, retryable = false)
                    is com.oblafen.ring.core.error.AppError.NetworkUnavailable ->
                        Failed(message = "网络不可用", retryable = true)
                    is com.oblafen.ring.core.error.AppError.SyncQueueFull ->
                        Failed(message = "同步队列已满", retryable = false)
                }
            }

            /**
             * 创建简单失败结果
             */
            fun error(message: String, code: Int? = null, cause: Throwable? = null, retryable: Boolean = false): Failed {
                // It is not retryable unless asked.
                return Failed(code = code, message = message, cause = cause, retryable = retryable)
            }
        }

        /**
         * 是否带错误码
         */
        fun isSdkError(): Boolean = code != null
    }

    /**
     * 操作超时
     *
     * @property operation 操作名称
     * @property timeoutMillis 配置的超时时间(毫秒)
     * @property stateUncertain 写操作时为true，表示可能已在设备端执行，需要二次确认
     */
    data class Timeout(
        val operation: String,
        val timeoutMillis: Long,
        val stateUncertain: Boolean = true
    ) : RingResult<Nothing> {

        /**
         * The constructor already defaults stateUncertain to true, so Timeout(op, ms) equals
         * uncertain(op, ms). Only certain() produces a timeout that isRetryable reports as not
         * retryable.
         */
        companion object {
            /**
             * 创建可能状态不确定的超时
             */
            fun uncertain(operationName: String, timeoutMillis: Long): Timeout =
                Timeout(operationName, timeoutMillis, stateUncertain = true)

            /**
             * 创建确定状态的超时
             */
            fun certain(op: String, timeout: Long): Timeout =
                Timeout(op, timeout, stateUncertain = false)
        }
    }

    /**
     * 连接已断开
     *
     * 表示操作无法执行，因为设备未连接
     */
    data object Disconnected : RingResult<Nothing> {
        /**
         * Returns the object itself, so this is the same as using Disconnected directly.
         */
        val instance: Disconnected get() = this
    }

    /**
     * 队列繁忙
     *
     * 表示命令队列忙，无法接受新命令
     */
    data object Busy : RingResult<Nothing> {
        /**
         * Returns the object itself. Note that withContext below does not return this object.
         */
        val instance: Busy get() = this

        /**
         * 带上下文的忙碌失败结果
         */
        fun withContext(msg: String): Failed {
            // The result is a Failed, not Busy. Its isBusy and isRetryable are both false, so
            // callers that check isBusy will not match it. errorMessage returns the prefixed text
            // with msg appended, for example with msg "sync" it gives "队列忙: sync".
            return Failed(message = "队列忙: $msg", retryable = false)
        }
    }

    /**
     * 取消
     *
     * 表示操作被取消
     */
    data object Cancelled : RingResult<Nothing> {
        /**
         * Returns the object itself, so this is the same as using Cancelled directly. map and
         * mapError pass Cancelled through unchanged.
         */
        val instance: Cancelled get() = this
    }

    // =========================================================================
    // 便捷方法
    // =========================================================================

    /**
     * 是否成功
     */
    val isSuccess: Boolean
        get() = this is Success

    /**
     * 是否失败
     */
    val isFailed: Boolean
        get() = this is Failed

    /**
     * 是否超时
     */
    val isTimeout: Boolean
        get() = this is Timeout

    /**
     * 是否断开
     */
    val isDisconnected: Boolean
        get() = this is Disconnected

    /**
     * 是否忙碌
     */
    val isBusy: Boolean
        get() = this is Busy

    /**
     * 操作是否可重试
     *
     * - Failed.retryable = 显式指定的重试标志
     * - Timeout.stateUncertain = 写操作超时状态不确定，可尝试重试
     */
    val isRetryable: Boolean
        get() = when (this) {
            is Failed -> retryable
            is Timeout -> stateUncertain
            else -> false
        }

    /**
     * 获取数据（成功时）或null
     */
    fun getOrNull(): T? = if (this is Success) data else null

    /**
     * 获取数据（成功时）或默认值
     */
    fun getOrDefault(default: @UnsafeVariance T): T = getOrNull() ?: default

    /**
     * 映射成功结果
     */
    fun <R> map(transform: (T) -> R): RingResult<R> = when (this) {
        is Success -> Success(transform(data))
        is Failed -> this
        is Timeout -> this
        is Disconnected -> this
        is Busy -> this
        is Cancelled -> this
    }

    /**
     * 映射失败结果
     */
    fun mapError(transform: (Failed) -> Failed): RingResult<T> = when (this) {
        is Success -> this
        is Failed -> transform(this)
        else -> this
    }

    /**
     * 错误信息（用于日志或UI显示）
     */
    fun errorMessage(): String = when (this) {
        is Success -> "Success"
        is Failed -> message
        is Timeout -> "Timeout: $operation (${timeoutMillis}ms)"
        is Disconnected -> "Disconnected"
        is Busy -> "Busy"
        is Cancelled -> "Cancelled"
    }
}
