/*
 * Holds the JSON reply to an app version check, with each property mapped to its key through
 * Gson's SerializedName.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only hasUpdate and forceUpdate must be given; every release detail, including version code,
 * download link, file size and sha256 digest, is nullable and defaults to null.
 */
data class CheckAppVersionData(
    @SerializedName("hasUpdate")
    val hasUpdate: Boolean,
    @SerializedName("latestVersionName")
    val latestVersionName: String? = null,
    @SerializedName("latestVersionCode")
    val latestVersionCode: Long? = null,
    @SerializedName("forceUpdate")
    val forceUpdate: Boolean,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("releaseNotes")
    val releaseNotes: String? = null,
    @SerializedName("downloadUrl")
    val downloadUrl: String? = null,
    @SerializedName("fileSizeBytes")
    val fileSizeBytes: Long? = null,
    @SerializedName("sha256")
    val sha256: String? = null,
    @SerializedName("publishedAt")
    val publishedAt: Long? = null
)
