/*
 * Base for device-data queries that fixes the DEVICE_QUERY category, HIGH priority and
 * READ_WITH_RETRY retry policy, leaving the rest to subclasses.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RetryPolicy
import com.oblafen.ring.data.ble.command.RingCommandPriority
import com.oblafen.ring.data.ble.command.RingOperationType

/**
 * 查询命令抽象基类
 *
 * 用于获取设备数据的查询操作
 */
abstract class YcQueryCommand<T>(
    dispatcherProvider: DispatcherProvider,
    tag: String
) : YcBaseCommand<T>(dispatcherProvider, tag) {

    override val operationType: RingOperationType = RingOperationType.DEVICE_QUERY

    override val priority: RingCommandPriority = RingCommandPriority.HIGH

    override val retryPolicy: RetryPolicy = RetryPolicy.READ_WITH_RETRY

    /** 查询命令超时不视为不确定状态 */
    override val uncertainOnTimeout: Boolean = false
}
