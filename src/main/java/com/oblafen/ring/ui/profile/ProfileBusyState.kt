/*
 * Three independent busy flags for log upload, version check and logout, grouped into one value.
 */
package com.oblafen.ring.ui.profile

internal data class ProfileBusyState(
    val isUploadingLogs: Boolean,
    val isCheckingAppVersion: Boolean,
    val isLoggingOut: Boolean,
)
