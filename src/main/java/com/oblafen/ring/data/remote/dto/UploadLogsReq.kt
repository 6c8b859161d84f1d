/*
 * Carries one log file as Base64 text with its file name, MIME type and client creation timestamp,
 * plus optional app version, device model and OS version.
 */
package com.oblafen.ring.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The three optional strings default to null, so callers may leave them out of the constructor.
 */
data class UploadLogsReq(
    // 原始日志文件名
    @SerializedName("fileName")
    val fileName: String,

    // 文件 MIME 类型
    @SerializedName("mimeType")
    val mimeType: String,

    // 文件的 Base64 内容
    @SerializedName("contentBase64")
    val contentBase64: String,

    // 当前应用版本号；可选
    @SerializedName("appVersion")
    val appVersion: String? = null,

    // 设备型号；可选
    @SerializedName("deviceModel")
    val deviceModel: String? = null,

    // 系统版本；可选
    @SerializedName("osVersion")
    val osVersion: String? = null,

    // 客户端创建时间戳
    @SerializedName("clientCreatedAt")
    val clientCreatedAt: Long
)
