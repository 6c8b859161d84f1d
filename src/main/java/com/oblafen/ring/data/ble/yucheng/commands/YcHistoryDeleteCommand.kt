/*
 * Base for commands that delete history from the ring, fixing their scheduling settings: lowest
 * priority, the HISTORY_DELETE type, limited retries, and uncertainOnTimeout set to true, unlike
 * the sync base.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RetryPolicy
import com.oblafen.ring.data.ble.command.RingCommandPriority
import com.oblafen.ring.data.ble.command.RingOperationType

/**
 * 历史数据删除命令基类
 *
 * 删除数据类命令必须使用此基类，默认 retryPolicy = LIMITED_RETRY。
 */
abstract class YcHistoryDeleteCommand<T : Any>(
    dispatcherProvider: DispatcherProvider,
    tag: String
) : YcBaseCommand<T>(dispatcherProvider, tag) {

    override val priority = RingCommandPriority.LOWEST
    override val operationType = RingOperationType.HISTORY_DELETE
    override val retryPolicy: RetryPolicy = RetryPolicy.LIMITED_RETRY
    override val uncertainOnTimeout: Boolean = true
}
