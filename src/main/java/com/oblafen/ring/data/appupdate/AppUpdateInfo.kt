/*
 * Carries update details; each field except forceUpdate may be null and must be handled.
 */
package com.oblafen.ring.data.appupdate

data class AppUpdateInfo(
    val latestVersionName: String?,
    val latestVersionCode: Long?,
    val forceUpdate: Boolean,
    val title: String?,
    val releaseNotes: String?,
    val downloadUrl: String?,
    val fileSizeBytes: Long?,
    val sha256: String?,
)
