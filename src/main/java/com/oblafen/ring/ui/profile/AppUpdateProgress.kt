/*
 * Returns the progress value fixed at construction, null included, on every call.
 */
package com.oblafen.ring.ui.profile

internal class AppUpdateProgress(
    private val progress: Float?,
) : Function0<Float?> {
    override fun invoke(): Float? = this.progress
}
