/*
 * Gives device-setting commands shared defaults on top of YcBaseCommand: the DEVICE_SETTING
 * operation type, LOWEST priority, and uncertainOnTimeout set to true. YcRealUploadSportCommand
 * uses the same operation type but extends YcBaseCommand directly and keeps HIGH priority.
 */
package com.oblafen.ring.data.ble.yucheng.commands

import com.oblafen.ring.core.common.DispatcherProvider
import com.oblafen.ring.data.ble.command.RingCommandPriority
import com.oblafen.ring.data.ble.command.RingOperationType

/**
 * 设备设置类指令的统一基类。
 * 设置类指令以最低优先级执行，超时结果视为不确定。
 */
abstract class YcSettingCommand<T>(
    dispatcherProvider: DispatcherProvider,
    tag: String
) : YcBaseCommand<T>(dispatcherProvider, tag) {
    override val operationType = RingOperationType.DEVICE_SETTING
    override val priority = RingCommandPriority.LOWEST
    override val uncertainOnTimeout = true
}
