/*
 * Exposes RingApp's active sport session check as a plain () -> Boolean function.
 */
package com.oblafen.ring

/**
 * RingApp 协调器会话检查端口。
 */
internal class RingAppSyncCoordinatorSessionCheck(
    private val app: RingApp,
) : () -> Boolean {
    override fun invoke(): kotlin.Boolean = app.hasActiveSportSession()
}
