/*
 * Base for history sync commands such as YcHealthHistoryCommand, giving them normal priority, the
 * HISTORY_SYNC type and limited retries. uncertainOnTimeout is false here, whereas the delete base
 * sets it to true.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RetryPolicy
import com.oblafen.ring.data.ble.command.RingCommandPriority
import com.oblafen.ring.data.ble.command.RingOperationType

/**
 * 历史数据同步命令基类
 *
 * 所有历史数据同步命令均使用 LIMITED_RETRY。
 */
abstract class YcHistorySyncCommand<T : Any>(
    dispatcherProvider: DispatcherProvider,
    tag: String
) : YcBaseCommand<T>(dispatcherProvider, tag) {

    override val priority = RingCommandPriority.NORMAL
    override val operationType = RingOperationType.HISTORY_SYNC
    override val retryPolicy: RetryPolicy = RetryPolicy.LIMITED_RETRY
    override val uncertainOnTimeout: Boolean = false
}
