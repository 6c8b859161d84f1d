/*
 * Closed set of update download states: idle, downloading with an optional progress value plus
 * display text, ready to install, permission required, or failed with a message.
 */
package com.oblafen.ring.ui.profile

sealed interface AppUpdateDownloadState {
    data object Idle : AppUpdateDownloadState
    data class Downloading(
        val progress: Float?,
        val percentText: String,
    ) : AppUpdateDownloadState

    data object ReadyToInstall : AppUpdateDownloadState
    data object PermissionRequired : AppUpdateDownloadState
    data class Failed(val message: String) : AppUpdateDownloadState
}
