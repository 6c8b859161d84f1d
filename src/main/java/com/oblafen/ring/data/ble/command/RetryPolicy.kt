package com.oblafen.ring.data.ble.command

/**
 * 命令重试策略配置。
 *
 * 定义命令失败或超时后的重试行为，帮助应对临时性网络不稳定或设备短暂忙碌的情况。
 *
 * 设计原则：
 * 1. 默认不重试 — 写操作可能有副作用，默认安全策略是执行一次即确认结果
 * 2. 超时谨慎重试 — 超时可能意味着设备已执行但响应丢失，重试可能导致重复操作
 * 3. 可配置性 — 不同场景可能需要不同的重试策略
 *
 * 使用场景：
 * - 读操作（如电量查询）可以安全重试
 * - 幂等写操作（如同步时间）可以重试
 * - 非幂等写操作（如触发测量）应谨慎配置重试
 *
 * @property maxRetries 最大重试次数，0 表示不重试（默认）
 * @property retryDelayMillis 重试前的基础延迟时间（毫秒），默认 1000ms
 * @property retryOnTimeout 是否在超时后重试，默认 false（保守策略）
 * @property retryOnFailure 是否在失败后重试，默认 false
 */
data class RetryPolicy(
    val maxRetries: Int = 0,
    val retryDelayMillis: Long = 1000L,
    val retryOnTimeout: Boolean = false,
    val retryOnFailure: Boolean = false
) {
    init {
        require(maxRetries >= 0) { "maxRetries must be >= 0" }
        require(retryDelayMillis > 0) { "retryDelayMillis must be > 0" }
    }

    /**
     * 判断是否应该重试。
     *
     * @param currentRetryCount 当前已重试次数
     * @param wasTimeout 是否因超时触发
     * @return true 表示应该重试
     */
    fun canRetry(currentRetryCount: Int, wasTimeout: Boolean): Boolean {
        // The count check comes first, so maxRetries = 0 never retries, whatever the flags say.
        if (currentRetryCount >= maxRetries) return false
        // Timeouts and failures are enabled separately.
        return if (wasTimeout) retryOnTimeout else retryOnFailure
    }

    /**
     * 计算下次重试的延迟时间。
     * 使用指数退避策略：基础延迟 × 2^(retryCount - 1)。
     *
     * @param retryCount 第几次重试
     * @return 应该等待的毫秒数
     */
    fun calculateNextDelay(retryCount: Int): Long {
        // retryCount starts at 1. With a 1000ms base, retries 1, 2 and 3 wait 1000, 2000 and
        // 4000ms.
        return retryDelayMillis * (1L shl (retryCount - 1))
    }

    /**
     * READ_WITH_RETRY waits 2000ms, then 4000ms.
     */
    companion object {
        /** 默认策略：不重试，适合大多数写操作 */
        val NO_RETRY = RetryPolicy()

        /** 有限重试策略：适合非超时的失败重试（如设备忙碌） */
        val LIMITED_RETRY = RetryPolicy(
            maxRetries = 3,
            retryDelayMillis = 1000L,
            retryOnTimeout = false,
            retryOnFailure = true
        )

        /** 超时重试策略：适合幂等的读操作 */
        val READ_WITH_RETRY = RetryPolicy(
            maxRetries = 2,
            retryDelayMillis = 2000L,
            retryOnTimeout = true,
            retryOnFailure = true
        )
    }
}
