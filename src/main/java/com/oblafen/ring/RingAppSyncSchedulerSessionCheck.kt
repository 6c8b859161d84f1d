/*
 * Exposes RingApp's active sport session check as a () -> Boolean function value.
 */
package com.oblafen.ring

/**
 * RingApp 同步调度器会话检查端口。
 */
internal class RingAppSyncSchedulerSessionCheck(
    private val app: RingApp,
) : () -> Boolean {
    override fun invoke(): kotlin.Boolean = app.hasActiveSportSession()
}
