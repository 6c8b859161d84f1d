/*
 * A Boolean function that is true while a sport session is active.
 */
package com.oblafen.ring

internal class CloudUploadSchedulerCheck(
    private val app: RingApp,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return app.hasActiveSportSession()
    }
}
