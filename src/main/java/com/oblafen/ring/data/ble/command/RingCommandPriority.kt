/*
 * Queue priorities: lower order runs first, so HIGH comes before LOWEST.
 */
package com.oblafen.ring.data.ble.command

/**
 * 命令执行优先级。
 *
 * order 越小优先级越高。
 */
enum class RingCommandPriority(val order: Int) {
    HIGH(0),
    NORMAL(10),
    LOW(20),
    LOWEST(30),
}
